/*
 * Tests the deep power saving screen through MainActivity and tests its strategy helpers directly.
 * DeepPowerSavingTest drives the UI and checks these points: every card shows, strategy switches
 * unlock only once the master switch is on, and each toggle writes valueOn or valueOff into the
 * strategy's Settings namespace. It also checks that choices survive recreation and that turning
 * the master off restores the values. DeepPowerSavingRulesTest has no UI and covers three things:
 * the prefKey-to-flag mapping, deletion when valueOff is empty, and error reporting to the
 * clipboard with a toast.
 */
package com.example.kbattery

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kbattery.stubs.ShizukuStandIn
import com.example.kbattery.ui.power.PowerSavingApplyStrategyAction
import com.example.kbattery.ui.power.deepPowerSavingStrategies
import com.example.kbattery.ui.power.getStrategyState
import com.example.kbattery.ui.power.setStrategyState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/**
 * The master card's title, also used to find its Switch through a sibling match.
 */
private const val MAIN_SWITCH = "深度省电总开关"

// Reads a setting back from the namespace a strategy names
private fun readSetting(namespace: String, key: String): String? {
    val cr = ApplicationProvider.getApplicationContext<Context>().contentResolver
    // Any namespace other than system or secure is read from the global table.
    return when (namespace) {
        "system" -> Settings.System.getString(cr, key)
        "secure" -> Settings.Secure.getString(cr, key)
        else -> Settings.Global.getString(cr, key)
    }
}

@RunWith(AndroidJUnit4::class)
class DeepPowerSavingTest {
    @get:Rule(order = 0)
    val shizuku = ShizukuRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun openDeepPowerSaving() {
        rule.dismissUpdateDialog()
        rule.onNodeWithText("库").performClick()
        rule.onNodeWithText("打开深度省电").performClick()
    }

    /**
     * Matches the toggleable node that has a sibling with this text, so each card's switch is
     * found by its title.
     */
    private fun switchOf(text: String) = rule.onNode(isToggleable() and hasAnySibling(hasText(text)))

    /**
     * Brings the node with this text into view from the scrollable screen before it is asserted or
     * clicked.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun showsEveryCardAndBackReturnsToLibrary() {
        openDeepPowerSaving()
        rule.onNodeWithText(MAIN_SWITCH).assertIsDisplayed()
        rule.onNodeWithText("关于深度省电").assertIsDisplayed()
        scrollTo("深度省电策略设置")
        // Each card is scrolled to before the assertion, because later cards sit below the visible
        // area.
        deepPowerSavingStrategies.forEach {
            scrollTo(it.title)
            rule.onNodeWithText(it.title).assertIsDisplayed()
        }
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("打开深度省电").assertIsDisplayed()
    }

    @Test
    fun strategiesWriteTheirValuesAndTheMainSwitchRestoresThem() {
        val strategy = deepPowerSavingStrategies[1]
        openDeepPowerSaving()
        // Before the master switch is on, the hint asks for it and the strategy switch is
        // disabled.
        rule.onNodeWithText("开启后才能调整下方策略").assertIsDisplayed()
        scrollTo(strategy.title)
        switchOf(strategy.title).assertIsNotEnabled()
        scrollTo(MAIN_SWITCH)
        switchOf(MAIN_SWITCH).performClick()
        scrollTo(strategy.title)
        switchOf(strategy.title).assertIsEnabled().performClick()
        // The setting is written off the UI thread, so the test polls it until valueOn appears.
        rule.waitUntil { readSetting(strategy.namespace, strategy.settingsKey) == strategy.valueOn }
        switchOf(strategy.title).performClick()
        rule.waitUntil { readSetting(strategy.namespace, strategy.settingsKey) == strategy.valueOff }
        switchOf(strategy.title).performClick()
        rule.waitUntil { readSetting(strategy.namespace, strategy.settingsKey) == strategy.valueOn }

        // The choices come back from the saved preferences after a restart
        rule.activityRule.scenario.recreate()
        scrollTo(strategy.title)
        // The choice was saved, so it is on after recreation without any click.
        switchOf(strategy.title).assertIsOn()
        scrollTo(MAIN_SWITCH)
        // Turning the master off writes valueOff for every strategy that is on, including this
        // one.
        switchOf(MAIN_SWITCH).assertIsOn().performClick()
        rule.waitUntil { readSetting(strategy.namespace, strategy.settingsKey) == strategy.valueOff }
        scrollTo(strategy.title)
        // The strategy keeps its saved choice but is disabled again while the master switch is
        // off.
        switchOf(strategy.title).assertIsOn().assertIsNotEnabled()
    }

    @Test
    fun withoutShizukuTheSwitchesStayLocked() {
        // Shizuku is detached before the screen opens, so the card shows the Shizuku hint.
        ShizukuStandIn.detach()
        openDeepPowerSaving()
        rule.onNodeWithText("需要 Shizuku 运行并授权").assertIsDisplayed()
        // The click is refused: the switch stays off and the latest toast is the one from
        // onMainSwitchChange.
        switchOf(MAIN_SWITCH).performClick().assertIsOff()
        assertEquals("请先激活 Shizuku", ShadowToast.getTextOfLatestToast())
        scrollTo(deepPowerSavingStrategies[0].title)
        switchOf(deepPowerSavingStrategies[0].title).assertIsNotEnabled()
    }
}

@RunWith(AndroidJUnit4::class)
class DeepPowerSavingRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun eachPrefKeyPicksItsOwnState() {
        // Ten separate flags, passed in the parameter order that getStrategyState and
        // setStrategyState take.
        val s = List(10) { mutableStateOf(false) }
        fun get(key: String) = getStrategyState(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], key)
        fun set(key: String, on: Boolean) = setStrategyState(s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7], s[8], s[9], key, on)
        deepPowerSavingStrategies.forEachIndexed { index, strategy ->
            set(strategy.prefKey, true)
            // Strategy index i must own flag i. For example, turning on the third strategy gives
            // [false, false, true, false, ...], and it is reset before the next one.
            assertEquals(List(10) { it == index }, s.map { it.value })
            assertTrue(get(strategy.prefKey))
            set(strategy.prefKey, false)
        }
        set("unknown", true)
        // An unknown key changes no flag and reads as false.
        assertTrue(s.none { it.value })
        assertFalse(get("unknown"))
    }

    @Test
    fun offWritesValueOffOrDeletesTheSettingWhenEmpty() = runBlocking {
        // Applies on and then off for every strategy. The title is the assertion message, so a
        // failure names its entry.
        deepPowerSavingStrategies.forEach {
            PowerSavingApplyStrategyAction(true, context, it).applyStrategy()
            assertEquals(it.title, it.valueOn, readSetting(it.namespace, it.settingsKey))
            PowerSavingApplyStrategyAction(false, context, it).applyStrategy()
            // An empty valueOff means the setting is deleted rather than written, so it reads back
            // as null.
            if (it.valueOff.isEmpty()) assertNull(it.title, readSetting(it.namespace, it.settingsKey))
            else assertEquals(it.title, it.valueOff, readSetting(it.namespace, it.settingsKey))
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun aFailedWriteIsCopiedToTheClipboardWithAToast() {
        // The error report hops to Main; run it in place on this (main) thread
        Dispatchers.setMain(Dispatchers.Unconfined)
        try {
            runBlocking {
                // vendor is not one of the handled namespaces, so the write fails and produces the
                // error report checked below.
                PowerSavingApplyStrategyAction(true, context, deepPowerSavingStrategies[0].copy(namespace = "vendor")).applyStrategy()
            }
        } finally {
            // resetMain runs in finally, so a failure cannot leave Main replaced for later tests.
            Dispatchers.resetMain()
        }
        // The !! fails the test if nothing was copied to the clipboard.
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        assertTrue(clip.contains("未知命名空间: vendor"))
        // The count in brackets is the single failed entry in the report.
        assertEquals("错误日志已复制到剪贴板 (1条)", ShadowToast.getTextOfLatestToast())
    }
}
