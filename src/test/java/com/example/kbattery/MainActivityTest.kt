/*
 * Checks MainActivity's top-level behaviour under Robolectric with native graphics. It covers the
 * Shizuku status card, switching tabs by bar and edge swipe, the update dialog that shows once per
 * version, and theme and background choices with their effect on the status bar. ShizukuRule runs
 * at order 0, before the compose rule, so the server starts ungranted but accepts requests; the
 * app's own permission request is what grants it. Most tests call dismissUpdateDialog first,
 * because the dialog shows on a fresh start and covers the screen. Status-bar colour and icon
 * appearance are read through runOnIdle, so they reflect the latest composition.
 */
package com.example.kbattery

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.BackgroundSettingsData
import com.example.kbattery.data.ThemeSettings
import com.example.kbattery.data.ThemeType
import com.example.kbattery.stubs.ShizukuStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val shizuku = ShizukuRule(granted = false, allowRequests = true)

    @get:Rule(order = 0)
    val shizukuRule = shizuku

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * runOnIdle waits for pending recomposition, so the colour reflects the last theme or
     * background change.
     */
    private fun statusBarColor() = rule.runOnIdle { rule.activity.window.statusBarColor }
    /**
     * isAppearanceLightStatusBars is true when the status bar uses dark icons, meant for a light
     * bar.
     */
    private fun darkStatusBarIcons() = rule.runOnIdle {
        WindowCompat.getInsetsController(rule.activity.window, rule.activity.window.decorView).isAppearanceLightStatusBars
    }

    /**
     * Writes a 64 by 64 PNG filled with one colour into the cache directory and returns its file
     * URI. Each call overwrites the same picked.png.
     */
    private fun imageUri(color: Int): Uri {
        val file = File(rule.activity.cacheDir, "picked.png")
        val bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun startsOnHomeAndSwitchesTabsByBarAndEdgeSwipe() {
        rule.dismissUpdateDialog()
        // The stand-in refused nothing here: the app asked for permission and got it.
        rule.onNodeWithText("Shizuku 运行中").assertIsDisplayed()
        rule.onNodeWithText("已授权").assertIsDisplayed()
        rule.onNodeWithText("关于").performClick()
        rule.onNodeWithText("主题设置").assertExists()
        rule.onNodeWithText("主页").performClick()
        rule.onNodeWithText("已授权").assertIsDisplayed()
        // A leftward swipe from the right edge moves to the next tab, twice to reach About.
        repeat(2) {
            rule.onRoot().performTouchInput {
                // Presses 5 px from the right edge and moves 120 px left in two steps before
                // lifting.
                down(Offset(width - 5f, centerY)); moveBy(Offset(-60f, 0f)); moveBy(Offset(-60f, 0f)); up()
            }
        }
        rule.onNodeWithText("主题设置").assertExists()
    }

    @Test
    fun aRestartedServerThatRefusesLeavesThePermissionOff() {
        rule.dismissUpdateDialog()
        rule.onNodeWithText("已授权").assertIsDisplayed()
        // A new server whose user refuses: the app asks again and follows the answer.
        ShizukuStandIn.attach(false)
        rule.onNodeWithText("Shizuku 运行中").assertIsDisplayed()
        rule.onNodeWithText("未授权").assertIsDisplayed()
    }

    @Test
    fun updateDialogShowsOnceForAVersion() {
        // No dismissUpdateDialog here, so the dialog shows on a fresh start.
        rule.onNodeWithText("更新内容").assertIsDisplayed()
        rule.onNodeWithText(CHANGELOG.first().changes.first(), substring = true).assertExists()
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("更新内容").assertDoesNotExist()
        // After recreation the dialog stays hidden, so the dismissal for this version must have
        // been stored.
        rule.activity.recreate()
        rule.waitForIdle()
        rule.onNodeWithText("更新内容").assertDoesNotExist()
    }

    @Test
    fun everyThemeIsAppliedAtOnceAndKept() {
        rule.dismissUpdateDialog()
        rule.onNodeWithText("关于").performClick()
        // Clicks each theme card in turn and records the status-bar colour after each click,
        // ending on "简序".
        val colors = listOf("默认主题", "浅色主题", "深色主题", "零界", "元气", "简序").associateWith { title ->
            rule.onNodeWithText(title).performSemanticsAction(SemanticsActions.OnClick)
            statusBarColor()
        }
        assertEquals(0xFF0A0A0F.toInt(), colors["零界"])
        assertEquals(0xFFFFF5F7.toInt(), colors["元气"])
        assertEquals(0xFFF2F2F7.toInt(), colors["简序"])
        // Only the fixed themes are checked against exact colours. Light and dark only have to
        // differ.
        assertNotEquals(colors["浅色主题"], colors["深色主题"])
        rule.activity.recreate()
        assertEquals(0xFFF2F2F7.toInt(), statusBarColor())
        // The last choice survives recreation and is stored as "IOS" under theme_type.
        assertEquals("IOS", rule.activity.getSharedPreferences("theme_settings", 0).getString("theme_type", null))
    }

    @Test
    fun pickedImageBecomesBackgroundAndCanBeSwitchedAndCleared() {
        rule.dismissUpdateDialog()
        rule.onNodeWithText("关于").performClick()
        // The first node with this text starts the GET_CONTENT picker. The second one, clicked
        // later, clears the background.
        rule.onAllNodesWithText("暂时禁用")[0].performSemanticsAction(SemanticsActions.OnClick)
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Hands the picker a result carrying the URI of a freshly written image.
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(imageUri(0xFF3366CC.toInt())))
        val settings = BackgroundSettings.getInstance(rule.activity)
        rule.waitUntil(5_000) { settings.currentSettings.value.isBackgroundEnabled }
        rule.onNodeWithContentDescription("背景预览").assertExists()
        rule.onNodeWithText("提取的主题色").assertExists()
        rule.onNodeWithText("启用自定义背景").assertExists()
        // Switched off through BackgroundSettings directly, not through the screen.
        settings.toggleBackground(false)
        rule.waitForIdle()
        assertFalse(settings.currentSettings.value.isBackgroundEnabled)
        rule.onAllNodesWithText("暂时禁用")[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
        assertNull(settings.currentSettings.value.backgroundUri)
        rule.onNodeWithContentDescription("背景预览").assertDoesNotExist()
    }

    @Test
    fun refreshRecreatesTheActivity() {
        rule.dismissUpdateDialog()
        val before = rule.activity
        rule.onNodeWithText("关于").performClick()
        rule.onNodeWithText("刷新").performClick()
        rule.waitForIdle()
        assertNotSame(before, rule.activity)
    }

    @Test
    fun changelogOpensAndBackReturns() {
        rule.dismissUpdateDialog()
        rule.onNodeWithContentDescription("更新日志").performClick()
        rule.onNodeWithText(CHANGELOG.first().version).assertIsDisplayed()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("Shizuku 运行中").assertIsDisplayed()
    }

    @Test
    fun backgroundSettingsRules() = runBlocking {
        val settings = BackgroundSettings.getInstance(rule.activity)
        // Enabling with no image is ignored.
        settings.toggleBackground(true)
        assertFalse(settings.currentSettings.value.isBackgroundEnabled)
        // A dark grey image must give an enabled background, isDarkTheme set and an extracted
        // colour.
        val set = settings.setBackground(imageUri(0xFF202020.toInt())).getOrThrow()
        assertTrue(set.isBackgroundEnabled && set.isDarkTheme && set.extractedPrimaryColor != null)
        settings.toggleBackground(false)
        settings.toggleBackground(true)
        assertTrue(settings.currentSettings.value.isBackgroundEnabled)
        settings.clearBackground()
        // Clearing resets every field to the defaults of BackgroundSettingsData and removes the
        // stored file.
        assertEquals(BackgroundSettingsData(), settings.currentSettings.value)
        assertNull(settings.getBackgroundFile())
        // An unreadable source comes back as a failed Result rather than an exception.
        assertTrue(settings.setBackground(Uri.fromFile(File("/nonexistent.png"))).isFailure)
    }

    @Test
    fun themeFollowsTypeAndWallpaperColours() {
        rule.dismissUpdateDialog()
        val background = BackgroundSettings.getInstance(rule.activity).currentSettings
        val theme = ThemeSettings.getInstance(rule.activity)
        theme.setTheme(ThemeType.DARK)
        background.value = BackgroundSettingsData(isBackgroundEnabled = true, extractedPrimaryColor = 0xFFCC3333.toInt(), isDarkTheme = true)
        // With DARK chosen and the wallpaper marked dark, the bar takes this colour and light
        // icons.
        assertEquals(0xFF121212.toInt(), statusBarColor())
        assertFalse(darkStatusBarIcons())
        // Marking the wallpaper light changes the bar colour and switches to dark icons, so the
        // colours follow the wallpaper while this theme is active.
        background.value = background.value.copy(isDarkTheme = false)
        assertEquals(0xFFFEF7FF.toInt(), statusBarColor())
        assertTrue(darkStatusBarIcons())
        // The fixed themes ignore wallpaper colours.
        theme.setTheme(ThemeType.TECH)
        // TECH keeps its fixed colour even though a wallpaper colour is set.
        assertEquals(0xFF0A0A0F.toInt(), statusBarColor())
        theme.setTheme(ThemeType.LIGHT)
        background.value = background.value.copy(isBackgroundEnabled = false)
        // LIGHT with the background disabled must not give the colour the wallpaper produced.
        assertNotEquals(0xFFFEF7FF.toInt(), statusBarColor())
    }
}
