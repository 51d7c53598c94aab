/*
 * Drives the library tab of MainActivity through Compose semantics under Robolectric. It checks
 * that each switch and entry writes the expected settings or preferences, starts or stops the
 * keep-alive service, and shows the expected dialogs. Rule order matters: the order-0 rule
 * attaches ShizukuStandIn and clears the ModulePreferences singleton before the order-1 compose
 * rule launches the activity. The screen therefore sees a granted server and a fresh module store.
 * openLibrary then selects the "库" tab before each test. The helpers find switches by the test tag
 * on their parent row and wait on text or switch state, since the work behind the switches
 * finishes asynchronously.
 */
package com.example.kbattery

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.stubs.ShizukuStandIn
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class LibraryScreenTest {
    /**
     * Assigned in the order-0 rule before any test body runs. Tests read commands() from it to see
     * what was sent.
     */
    private lateinit var shizuku: ShizukuStandIn

    @get:Rule(order = 0)
    val shizukuFirst = object : ExternalResource() {
        override fun before() {
            shizuku = ShizukuStandIn.attach(true)
            // The module store is a process-wide singleton: give each test one on its own application.
            ModulePreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cr = app.contentResolver
    /**
     * The same preferences file the screen writes its switch keys into.
     */
    private val prefs = app.getSharedPreferences("library_settings", Context.MODE_PRIVATE)

    @Before
    fun openLibrary() {
        rule.onNodeWithText("库").performClick()
    }

    // The bottom bar lies over the list's lower edge, so items are clicked through their semantics.
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    private fun click(text: String) = rule.onNodeWithText(text).tap()
    /**
     * Matches the toggleable node whose parent carries the tag, so a row's tag identifies its
     * switch. The lookup fails if more than one node matches.
     */
    private fun switchOf(tag: String) = rule.onNode(isToggleable() and hasParent(hasTestTag(tag)))
    /**
     * Matches on a substring and waits up to 30 seconds, so it suits status lines that carry extra
     * text.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(30_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * assertIsOn throws while the switch is off, and runCatching turns that into false, so this
     * polls until the switch shows on or 10 seconds pass.
     */
    private fun waitOn(tag: String) = rule.waitUntil(10_000) { runCatching { switchOf(tag).assertIsOn() }.isSuccess }

    @Test
    fun entriesOpenTheirScreens() {
        // Each entry label is paired with a text that appears only on the screen it opens.
        for ((entry, shown) in listOf("打开深度省电" to "深度省电", "创建新模块" to "创建模块", "打开游戏增强库" to "游戏增强库")) {
            // Selects the tab again each round, because the previous round ended with a back press
            // from the opened screen.
            rule.onNodeWithText("库").performClick()
            click(entry)
            // The entry's absence shows the library list was replaced, not covered.
            rule.onNodeWithText(entry).assertDoesNotExist()
            rule.onNodeWithText(shown).assertExists()
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        }
    }

    @Test
    fun keepAliveSwitchesSaveTheirKeysAndRunTheServiceWhileOneIsOn() {
        val shadowApp = shadowOf(app)
        switchOf("direct_power").tap()
        assertTrue(prefs.getBoolean("direct_power", false))
        // Switching on the first keep-alive feature starts ForegroundKeepAliveService.
        assertEquals(ForegroundKeepAliveService::class.java.name, shadowApp.nextStartedService.component!!.className)
        switchOf("global_frame_interpolation").tap()
        // Turning direct_power off while frame interpolation is still on must not stop the
        // service.
        switchOf("direct_power").tap()
        assertNull(shadowApp.nextStoppedService)
        switchOf("global_frame_interpolation").tap()
        assertFalse(prefs.getBoolean("global_frame_interpolation", true))
        // Switching off the last feature that was on stops the service.
        assertEquals(ForegroundKeepAliveService::class.java.name, shadowApp.nextStoppedService.component!!.className)
    }

    @Test
    fun batteryOptimisationWritesShowsAndRestores() {
        // Seeded so the restore can be checked against a known earlier value.
        Settings.Global.putString(cr, "low_power", "0")
        switchOf("battery_optimization").tap()
        waitForText("设置已全部写入")
        assertEquals("1", Settings.Global.getString(cr, "low_power"))
        switchOf("battery_optimization").tap()
        rule.waitUntil(10_000) { Settings.Global.getString(cr, "low_power") == "0" }
    }

    @Test
    fun monsterChipStoresTheModeAndAppliesOrRestores() {
        Settings.Secure.putString(cr, "power_save_type", "3")
        // Opens the chip currently labelled chip, picks item, then waits until power_save_type
        // holds the expected value.
        fun choose(chip: String, item: String, powerSaveType: String) {
            click(chip)
            rule.onNodeWithText(item).performClick()
            rule.waitUntil(10_000) { Settings.Secure.getString(cr, "power_save_type") == powerSaveType }
        }
        // The chip label follows the current mode, so each call passes the item chosen before it.
        choose("已关闭", "Turbo", "5")
        choose("Turbo", "Plus", "7")
        assertEquals("plus", prefs.getString("monster_mode", null))
        // Off brings back the value from before monster mode, not the Turbo one.
        choose("Plus", "关闭", "3")
        assertFalse(prefs.getBoolean("monster_plus", true))
    }

    @Test
    fun animationOptimisationNeedsShizuku() {
        // The three global animation scale keys the switch sets to "0.5" and resets to "1.0".
        val keys = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")
        fun scalesAre(value: String) = keys.all { Settings.Global.getString(cr, it) == value }
        switchOf("animation_optimization").tap()
        waitOn("animation_optimization")
        assertTrue(scalesAre("0.5"))
        switchOf("animation_optimization").tap()
        rule.waitUntil(10_000) { scalesAre("1.0") && !prefs.getBoolean("animation_optimization", true) }
        // After detach, a tap must only show the toast and leave the scales at "1.0".
        ShizukuStandIn.detach()
        rule.waitForIdle()
        switchOf("animation_optimization").tap()
        rule.waitForIdle()
        assertEquals("请先激活 Shizuku", ShadowToast.getTextOfLatestToast())
        assertTrue(scalesAre("1.0"))
    }

    @Test
    fun dexCompileCountsThePackagesAndASecondPressAttaches() {
        // Forty packages on top of those Robolectric already lists. The total below counts both.
        val names = (1..40).map { "com.test.app$it" }
        names.forEach { name ->
            shadowOf(app.packageManager).installPackage(
                PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } }
            )
        }
        click("DEX编译")
        rule.onNodeWithText("确认").performClick()
        rule.onNodeWithText("DEX编译进度").assertExists()
        // Hides the progress dialog while the run goes on, so the second press finds it still
        // running.
        rule.onNodeWithText("隐藏").performClick()
        click("DEX编译")
        rule.onNodeWithText("确认").performClick()
        waitForText("✅ DEX编译完成!")
        val total = app.packageManager.getInstalledPackages(0).size
        // The counter reads total over total once every package is done.
        rule.onNodeWithText("$total/$total").assertExists()
        // Attached, not started again: every package was compiled once.
        names.forEach { name -> assertEquals(name, 1, shizuku.commands().count { it.contains("-f $name ") }) }
    }

    @Test
    fun systemCompileRunsThroughShizukuAndShowsItsOutput() {
        click("系统编译")
        rule.onNodeWithText("确定").performClick()
        // The local sh has no `cmd`, so here the job fails and says why.
        waitForText("系统编译失败")
        rule.onNodeWithText("not found", substring = true).assertExists()
        // Even though it failed, the job was sent through ShizukuStandIn.
        assertTrue(shizuku.commands().any { it.contains("cmd package bg-dexopt-job") })
    }

    @Test
    fun moduleSwitchRunsItsCommandsAndDeleteAndShareUseItsZip() {
        // A fresh store for this test's application, since the order-0 rule cleared the singleton.
        val store = ModulePreferences.getInstance(app)
        val module = ModuleItem(
            id = "m1", name = "测试模块", description = "d",
            enableCommand = "settings put global mod_flag 1\necho enabled-out", disableCommand = "settings put global mod_flag 0\necho boom >&2\nexit 3"
        )
        val adding = CoroutineScope(Dispatchers.IO).launch { store.addModule(module) }
        // Idles the main looper on each poll, so work posted to it can run while addModule
        // finishes.
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); adding.isCompleted }
        rule.onNode(isToggleable() and hasParent(hasText("测试模块"))).tap()
        waitForText("测试模块 - 开启")
        rule.onNodeWithText("enabled-out", substring = true).assertExists()
        assertEquals("1", Settings.Global.getString(cr, "mod_flag"))
        // The enabled flag must also be saved in the store, not only shown on the switch.
        rule.waitUntil(10_000) { store.modules.value.single().isEnabled }
        rule.onNodeWithText("知道了").performClick()
        // A script that fails shows its exit code and stderr, not a success line.
        rule.onNode(isToggleable() and hasParent(hasText("测试模块"))).tap()
        waitForText("测试模块 - 关闭")
        rule.onNodeWithText("boom", substring = true).assertExists()
        rule.onNodeWithText("退出码: 3", substring = true).assertExists()
        rule.onNodeWithText("shell命令执行成功", substring = true).assertDoesNotExist()
        rule.onNodeWithText("知道了").performClick()

        // The clickable, non-toggleable children of the module row. Index 0 opens sharing and
        // index 1 deletes, as the steps below use them.
        val buttons = rule.onAllNodes(hasClickAction() and hasParent(hasText("测试模块")) and !isToggleable())
        buttons[0].tap()
        val chooser = shadowOf(app).nextStartedActivity
        // The chooser wraps the share intent in EXTRA_INTENT. Its EXTRA_STREAM URI must come from
        // the app's file provider authority.
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        assertEquals("com.example.kbattery.fileprovider", uri!!.authority)

        val zip = File(store.modules.value.single().zipFilePath)
        assertTrue(zip.exists())
        buttons[1].tap()
        rule.waitUntil(10_000) { store.modules.value.isEmpty() }
        // Deleting the module also removes its zip file from disk.
        assertFalse(zip.exists())
        rule.onNodeWithText("暂无模块").assertExists()
    }
}
