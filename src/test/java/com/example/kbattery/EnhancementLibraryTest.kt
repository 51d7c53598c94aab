/*
 * Robolectric tests for the game enhancement library. Each test installs fake games into the
 * shadow package manager, seeds the library_settings preferences and opens the library from the
 * Library tab. The tests cover imports, per-game feature switches, the monster mode chip, starting
 * and stopping a run, and deletion. Results are checked through preferences, Settings tables,
 * started activities, notifications, toasts and the commands the Shizuku server received. The last
 * two tests call applyModuleFeature and launchGameWithEnhancements directly.
 */
package com.example.kbattery

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kbattery.stubs.ShizukuStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class EnhancementLibraryTest {
    @get:Rule(order = 0)
    val shizuku = ShizukuRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The application context the activity also uses, so preferences and settings written here are
     * the ones the screen reads.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cr = app.contentResolver
    private val prefs = app.getSharedPreferences("library_settings", Context.MODE_PRIVATE)
    private val alpha = "com.demo.alpha"

    private fun install(pkg: String, label: String, launchable: Boolean = true) {
        // A 2 * 1048576 byte file as sourceDir gives every app a known size, which the list shows
        // as 2.0 MB.
        val apk = File.createTempFile(pkg, ".apk").apply { writeBytes(ByteArray(2 * 1048576)) }
        val appInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; sourceDir = apk.path }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = appInfo })
        // Only launchable packages get a MAIN/LAUNCHER activity.
        // startWithoutLaunchEntryWritesNothing installs one without it.
        if (launchable) {
            pm.addActivityIfNotPresent(ComponentName(pkg, "$pkg.Main"))
            pm.addIntentFilterForActivity(
                ComponentName(pkg, "$pkg.Main"),
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
            )
        }
    }

    @Before
    fun installGames() {
        install(alpha, "Alpha Game")
        install("com.demo.beta", "Beta Game")
    }

    // Results come back through Dispatchers.Main, so the main looper runs while waiting.
    private fun waitFor(condition: () -> Boolean) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * substring = true lets a partial label match, such as the import header followed by its
     * count.
     */
    private fun waitForText(text: String) = waitFor { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openScreen(vararg imported: String) {
        // commit writes the imported set synchronously, before the screen is opened.
        prefs.edit().putStringSet("imported_packages", imported.toSet()).commit()
        rule.dismissUpdateDialog()
        rule.onNodeWithText("库").performClick()
        rule.onNodeWithText("打开游戏增强库").performScrollTo().performClick()
        waitForText("导入游戏（共")
    }

    @Test
    fun launcherAppsLoadAndAnImportIsListedAndKept() {
        openScreen()
        rule.onNodeWithText("导入游戏", substring = true).performClick()
        rule.onNodeWithText("Alpha Game").performClick()
        rule.onNodeWithText("Beta Game").performClick()
        rule.onNodeWithText("完成").performClick()
        // Both selections are saved together as one set once 完成 is tapped.
        assertEquals(setOf(alpha, "com.demo.beta"), prefs.getStringSet("imported_packages", null))
        rule.activityRule.scenario.recreate()
        waitForText("Beta Game")
        rule.onNodeWithText("Alpha Game").assertExists()
        // Two rows show the size of the 2 * 1048576 byte apk: 2097152 / 1048576 = 2.0 MB.
        assertEquals(2, rule.onAllNodesWithText("2.0 MB").fetchSemanticsNodes().size)
    }

    @Test
    fun featureSwitchBacksUpWritesAndRestores() {
        // Seeds a known prior value so the restore can be compared with it.
        Settings.Secure.putString(cr, "vts_game_para_adjust", "0,0,0,0")
        openScreen(alpha)
        rule.onNodeWithText("Alpha Game").performClick()
        rule.onNodeWithText("touch_boost").performScrollTo().performClick()
        // The test waits on the preference flag before reading the setting it checks.
        waitFor { prefs.getBoolean(featurePrefKey(alpha, "touch_boost"), false) }
        assertEquals("1,7,7,7", Settings.Secure.getString(cr, "vts_game_para_adjust"))
        rule.onNodeWithText("touch_boost").performScrollTo().performClick()
        // Turning the feature off puts back the value seen before, 0,0,0,0.
        waitFor { Settings.Secure.getString(cr, "vts_game_para_adjust") == "0,0,0,0" }
    }

    @Test
    fun monsterChipSwitchesTheGamesMonsterPlus() {
        openScreen(alpha)
        rule.onNodeWithText("怪兽模式：已关闭").performClick()
        rule.onNodeWithText("Plus").performClick()
        rule.onNodeWithText("怪兽模式：Plus").assertExists()
        // The chip's mode is stored once under monster_mode, while monster_plus is stored per game
        // under featurePrefKey.
        assertEquals("plus", prefs.getString("monster_mode", null))
        assertTrue(prefs.getBoolean(featurePrefKey(alpha, "monster_plus"), false))
        rule.onNodeWithText("Alpha Game").performClick()
        rule.onNodeWithText("当前模式Plus 推荐佩戴散热器").assertExists()
        rule.onNodeWithText("怪兽模式：Plus").performScrollTo().performClick()
        rule.onNodeWithText("Меню").performClick()
        rule.onNodeWithText("当前已关闭").assertExists()
        // With a default of true, this assertion passes only if false was actually stored.
        assertEquals(false, prefs.getBoolean(featurePrefKey(alpha, "monster_plus"), true))
    }

    @Test
    fun startLaunchesAndAppliesAndStopResets() {
        // Both features are preset on, so starting the run applies them without touching any
        // switch.
        prefs.edit().putBoolean(featurePrefKey(alpha, "touch_boost"), true)
            .putBoolean(featurePrefKey(alpha, "monster_plus"), true).commit()
        openScreen(alpha)
        rule.onNodeWithText("Alpha Game").performClick()
        rule.onNodeWithText("Start enhancement").performScrollTo().performClick()
        // Moves the compose clock 7 seconds forward so the run's time-based steps can proceed.
        rule.mainClock.advanceTimeBy(7_000)
        waitFor { Settings.Secure.getString(cr, "vts_game_para_adjust") == "1,7,7,7" }
        assertEquals(alpha, shadowOf(app).nextStartedActivity.component!!.packageName)
        // Both the secure and the system power_save_type read 5 while the run is active.
        assertEquals("5", Settings.Secure.getString(cr, "power_save_type"))
        assertEquals("5", Settings.System.getString(cr, "power_save_type"))
        assertEquals(setOf(alpha), prefs.getStringSet("running_packages", null))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Expects exactly one notification, titled with the game's label.
        assertEquals("Alpha Game 增强已应用", shadowOf(nm).allNotifications.single().extras.getString("android.title"))
        rule.onNodeWithText("增强中").assertExists()

        rule.onNodeWithText("Alpha Game").performClick()
        rule.onNodeWithText("Stop enhancement").performScrollTo().performClick()
        waitFor { prefs.getStringSet("running_packages", null) == emptySet<String>() }
        rule.onNodeWithText("增强中").assertDoesNotExist()
        // No vts_game_para_adjust value existed before the start, so stopping leaves it unset.
        // power_save_type reads 1 in both tables.
        assertNull(Settings.Secure.getString(cr, "vts_game_para_adjust"))
        assertEquals("1", Settings.Secure.getString(cr, "power_save_type"))
        assertEquals("1", Settings.System.getString(cr, "power_save_type"))
        // The stop sends exactly one shell command through Shizuku, and the server must not have
        // been started on the main thread.
        assertTrue(shizuku.server.commands().single().contains("setprop debug.vivo.perftest false"))
        assertFalse(shizuku.server.startedOnMainThread)
    }

    @Test
    fun stopWithoutShizukuStillEndsTheRun() {
        // Sets up a run that is already active: running_packages lists alpha before the screen
        // opens.
        prefs.edit().putBoolean(featurePrefKey(alpha, "monster_plus"), true).putStringSet("running_packages", setOf(alpha)).commit()
        openScreen(alpha)
        ShizukuStandIn.detach()
        rule.onNodeWithText("Alpha Game").performClick()
        rule.onNodeWithText("Stop enhancement").performScrollTo().performClick()
        waitFor { prefs.getStringSet("running_packages", null) == emptySet<String>() }
        rule.onNodeWithText("增强中").assertDoesNotExist()
        // Even though the Shizuku call fails, the run is cleared, and the failure text appears as
        // a toast.
        assertTrue(ShadowToast.showedToast("操作失败: binder haven't been received"))
    }

    @Test
    fun deleteAfterConfirmDropsTheGame() {
        openScreen(alpha, "com.demo.beta")
        // Clicks the first clickable node beside an expand icon, in the unmerged tree, to reach
        // the delete action for the first listed game, Alpha Game.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasContentDescription("展开")), useUnmergedTree = true)[0].performClick()
        rule.onNodeWithText("删除").performClick()
        rule.onNodeWithText("Alpha Game").assertDoesNotExist()
        rule.onNodeWithText("Beta Game").assertExists()
        // Only beta remains in the saved set.
        assertEquals(setOf("com.demo.beta"), prefs.getStringSet("imported_packages", null))
    }

    @Test
    fun moduleFeatureBacksUpAndRestoresEachKey() = runBlocking {
        // Each setting starts with a distinct prior value, so a restore can be told apart from a
        // default.
        Settings.Global.putString(cr, "vivo_smart_cloud_acc_enable_state", "0")
        Settings.Secure.putString(cr, "vts_game_para_adjust", "t0")
        Settings.Secure.putString(cr, "accessibility_display_daltonizer", "d0")
        Settings.Secure.putString(cr, "power_save_type", "p0")
        // monster_mode is set to plus before the loop, and in this setup monster_plus is expected
        // to write 7.
        prefs.edit().putString("monster_mode", "plus").commit()
        // feature key, the setting it writes, the value when on, the value before
        val cases = listOf(
            listOf("game_network_boost", "vivo_smart_cloud_acc_enable_state", "1", "0"),
            listOf("touch_boost", "vts_game_para_adjust", "1,7,7,7", "t0"),
            listOf("visual_enhancement", "accessibility_display_daltonizer", "1036", "d0"),
            listOf("monster_plus", "power_save_type", "7", "p0")
        )
        // Tries the secure table first and falls back to global, because game_network_boost writes
        // a global setting.
        fun read(setting: String) = Settings.Secure.getString(cr, setting) ?: Settings.Global.getString(cr, setting)
        for ((key, setting, on, before) in cases) {
            // Turning a feature on returns an empty list. Each feature gets its own backup key,
            // b_<feature>, so prior values do not mix.
            assertEquals(emptyList<String>(), applyModuleFeature(cr, prefs, "b_$key", key, true))
            assertEquals(key, on, read(setting))
            applyModuleFeature(cr, prefs, "b_$key", key, false)
            assertEquals(key, before, read(setting))
        }
        // Without a backup the network setting falls back to "-1"; an unknown key does nothing.
        // monster_plus keeps power_save_type in the system table too, with its own backup.
        Settings.System.putString(cr, "power_save_type", "ps0")
        applyModuleFeature(cr, prefs, "b_system", "monster_plus", true)
        assertEquals("7", Settings.System.getString(cr, "power_save_type"))
        applyModuleFeature(cr, prefs, "b_system", "monster_plus", false)
        assertEquals("ps0", Settings.System.getString(cr, "power_save_type"))
        // Using the backup key none, turning game_network_boost off writes -1.
        applyModuleFeature(cr, prefs, "none", "game_network_boost", false)
        assertEquals("-1", Settings.Global.getString(cr, "vivo_smart_cloud_acc_enable_state"))
        // compile_boot is not handled, so nothing is written and the result is empty.
        assertEquals(emptyList<String>(), applyModuleFeature(cr, prefs, "none", "compile_boot", true))
    }

    @Test
    fun startWithoutLaunchEntryWritesNothing() = runTest {
        install("com.demo.service", "Service", launchable = false)
        // A game whose only feature, touch_boost, is already on.
        val game = ImportedGame("com.demo.service", "Service", "0.0 MB", listOf(FeatureItem(Icons.Default.Tune, "触控增强", "", true, "touch_boost")))
        val running = mutableStateOf(emptySet<String>())
        launchGameWithEnhancements(game, prefs, app.packageManager, app, game.features, mutableStateOf(null), running)
        // With no launch entry, the toast appears, no setting is written and no activity starts.
        assertEquals("未找到可启动入口", ShadowToast.getTextOfLatestToast())
        assertNull(Settings.Secure.getString(cr, "vts_game_para_adjust"))
        assertNull(shadowOf(app).nextStartedActivity)
        // The package stays marked as running, in memory and in prefs.
        assertEquals(setOf("com.demo.service"), running.value)
        assertEquals(setOf("com.demo.service"), prefs.getStringSet("running_packages", null))
    }
}
