package com.example.kbattery

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.graphics.asAndroidBitmap
import com.example.kbattery.stubs.ShizukuStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, the host here: attaches the Shizuku stand-in as a device running
 * Shizuku would, launches MainActivity, prints the texts on screen and writes target/screenshot.png.
 * Run: mvn -B -ntp test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    /**
     * The lower order wraps the higher one, so before() has returned before the activity rule
     * starts MainActivity.
     */
    @get:Rule(order = 0)
    val shizuku = object : ExternalResource() {
        override fun before() {
            ShizukuStandIn.attach(true)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Depth first: a node's own texts come before its children's, so output follows tree order; a
     * node without a Text property contributes an empty list.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)

    @Test
    fun start() {
        rule.waitForIdle()
        // Dialogs and popups add roots of their own; all of them are printed, but only roots[0] is
        // captured below.
        val roots = rule.onAllNodes(isRoot())
        roots.fetchSemanticsNodes().forEach { root -> texts(root).forEach(::println) }
        // mkdirs creates target if it is missing and does nothing if it exists.
        File("target").mkdirs()
        File("target/screenshot.png").outputStream().use {
            roots[0].captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("screenshot: target/screenshot.png")
    }
}
