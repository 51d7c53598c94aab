/*
 * Helpers for Compose tests: a JUnit rule resets three settings classes and attaches a Shizuku
 * server with a chosen permission before each test, and an extension taps away a dialog found by
 * its text.
 */
package com.example.kbattery

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.data.ThemeSettings
import com.example.kbattery.stubs.ShizukuStandIn
import org.junit.rules.ExternalResource

/**
 * Runs before the activity starts: drops the settings singletons left by an earlier test (they keep
 * the old application) and attaches a fresh Shizuku stand-in, as a device with Shizuku running does.
 */
class ShizukuRule(private val granted: Boolean = true, private val allowRequests: Boolean = false) : ExternalResource() {
    lateinit var server: ShizukuStandIn

    override fun before() {
        listOf(BackgroundSettings::class.java, ThemeSettings::class.java, ModulePreferences::class.java).forEach {
            // Writes null into each class's static field named instance by reflection; a class
            // without that field makes the rule throw.
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        server = ShizukuStandIn.attach(granted).also { it.allowRequests = allowRequests }
    }
}

/** Closes the update dialog that a first start shows. */
fun ComposeTestRule.dismissUpdateDialog() {
    // Returns at once when no node shows that text.
    onAllNodesWithText("知道了").fetchSemanticsNodes().ifEmpty { return }
    onAllNodesWithText("知道了")[0].performClick()
    waitForIdle()
}
