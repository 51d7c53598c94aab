/*
 * Robolectric tests for creating, storing and packaging modules. ShizukuRule (order 0) wraps the
 * compose rule (order 1), so it is in place before MainActivity starts. The UI tests drive the
 * Library tab and the create form. The others call ModulePreferences directly, building fresh
 * instances through its constructor to act like a restart, then check the list, its saved JSON and
 * the zips ModulePackager writes. Because that work moves between IO and Main, await runs the main
 * looper until the coroutine finishes.
 */
package com.example.kbattery

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.utils.JsonSerializer
import com.example.kbattery.utils.ModulePackager
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class CreateModuleTest {
    @get:Rule(order = 0)
    val shizuku = ShizukuRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * This is a getter, so each access returns the application context of the test that is
     * running.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Scrolls from the container that offers scroll-to-node until a node with this text is in
     * view. This reaches fields that onNodeWithText alone cannot find yet.
     */
    private fun scrollTo(text: String) = rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    // Tall enough that the create entry isn't under the bottom bar.
    @Config(qualifiers = "w360dp-h800dp")
    @Test
    fun createsModuleFromLibraryTab() {
        rule.dismissUpdateDialog()
        rule.onNodeWithText("库").performClick()
        rule.onNodeWithText(CREATE_ENTRY).performScrollTo().performClick()

        // Back leaves without storing anything.
        rule.onNodeWithText("模块名称 *").performTextInput("丢弃")
        rule.onNodeWithContentDescription("返回").performClick()
        // waitForIdle lets pending UI work settle, so the none check does not pass only because a
        // save is still running.
        rule.waitForIdle()
        assertTrue(modules().none { it.name == "丢弃" })

        rule.onNodeWithText(CREATE_ENTRY).performScrollTo().performClick()
        rule.onNodeWithText("模块名称 *").performTextInput("夜间省电")
        rule.onNodeWithText("新标签").performTextInput("省电")
        rule.onNodeWithText("添加").performClick()
        rule.onNodeWithText("新标签").performTextInput("临时")
        rule.onNodeWithText("添加").performClick()
        // Removing the second tag leaves only 省电, and the assertion on m.tags below checks this.
        rule.onNodeWithContentDescription("移除 临时").performClick()
        scrollTo("启用脚本")
        rule.onNodeWithText("启用脚本").performTextInput("settings put global a 1")
        rule.onNodeWithText("禁用脚本").performTextInput("settings put global a 0")
        scrollTo(CREATE)
        // Name and both scripts are filled but the author is still empty, so the submit button
        // must stay disabled.
        rule.onNodeWithText(CREATE).assertIsNotEnabled()
        scrollTo("作者 *")
        rule.onNodeWithText("作者 *").performTextInput("kb")
        scrollTo(CREATE)
        rule.onNodeWithText(CREATE).assertIsEnabled().performClick()

        // Back on the Library tab, the new module is listed.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(CREATE_ENTRY).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("夜间省电").performScrollTo().assertIsDisplayed()
        // single fails when the name appears zero times or twice, so one create must add exactly
        // one module.
        val m = modules().single { it.name == "夜间省电" }
        // Joining author, tags and both scripts into one list shows any wrongly stored field in a
        // single diff.
        assertEquals(listOf("kb", "省电", "settings put global a 1", "settings put global a 0"),
            listOf(m.author) + m.tags + m.enableCommand + m.disableCommand)
        // The stored path must be filesDir/modules/<id>.zip for the id the module was given.
        assertEquals(File(context.filesDir, "modules/${m.id}.zip").absolutePath, m.zipFilePath)
        assertTrue(File(m.zipFilePath).isFile)
    }

    @Test
    fun savedModulesAreListedWhenANewProcessStartsOnTheLibraryTab() {
        rule.dismissUpdateDialog()
        rule.onNodeWithText("库").performClick()
        // commit writes synchronously, so the JSON is saved before the store is reset.
        context.getSharedPreferences("module_preferences", 0).edit()
            .putString("imported_modules", JsonSerializer.serialize(listOf(ModuleItem("s", "已存模块", "")))).commit()
        // As in a new process: no store yet, and the tab comes back through rememberSaveable.
        ModulePreferences::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        rule.activity.recreate()
        // Nothing in this process added 已存模块, so it can only appear by being read from the saved
        // preferences.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("已存模块").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Reads through the shared instance, the same way the UI does.
     */
    private fun modules() = ModulePreferences.getInstance(context).modules.value

    // A new instance reads the saved list, as after an app restart.
    private fun newPrefs(): ModulePreferences = ModulePreferences::class.java
        .getDeclaredConstructor(Context::class.java).apply { isAccessible = true }.newInstance(context)

    // addModule finishes on Dispatchers.Main, so the main looper is run while it works on IO.
    private fun <T> await(block: suspend () -> T): T {
        // async on a plain IO scope keeps the block off the test thread, which stays free to run
        // the main looper.
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        while (!job.isCompleted) {
            // idle runs every task already posted to the main looper, including the part of the
            // block dispatched to Main.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the IO thread time instead of spinning.
            Thread.sleep(5)
        }
        // The job has already finished here, so await only returns its value or rethrows its
        // exception. failedAddKeepsListUnchanged catches that exception.
        return runBlocking { job.await() }
    }

    @Test
    fun addRemoveAndStatusArePersisted() {
        val prefs = newPrefs()
        val a = ModuleItem(id = "a", name = "A", description = "")
        // b's description has quotes and its enable script has a newline, so the save and reload
        // must keep both.
        val b = ModuleItem("b", "B", "说明 \"引号\"", "作者", 0, listOf("x", "y"), "echo on\nid", "echo off")
        await { prefs.addModule(a) }
        await { prefs.addModule(b) }
        await { prefs.updateModuleStatus("b", true) }
        // Takes a's zip, which is expected first after adding a and then b.
        val zipA = File(prefs.modules.value.first().zipFilePath)
        assertTrue(zipA.exists())
        await { prefs.removeModule("a") }
        // Removing a module must delete its zip file too.
        assertFalse(zipA.exists())

        val saved = prefs.modules.value.single()
        // fileSize and zipFilePath are set while adding, so they are copied from the saved item.
        // Every other field must match b, including isEnabled, which is now true.
        assertEquals(b.copy(isEnabled = true, fileSize = saved.fileSize, zipFilePath = saved.zipFilePath), saved)
        // fileSize must be the real byte length of the zip, not the 0 passed in.
        assertTrue(saved.fileSize > 0 && saved.fileSize == File(saved.zipFilePath).length())

        val reloaded = newPrefs()
        // The check waits for the new instance's list to fill before comparing, because it fills
        // asynchronously.
        rule.waitUntil(5_000) { reloaded.modules.value.isNotEmpty() }
        assertEquals(listOf(saved), reloaded.modules.value)
    }

    @Test
    fun zipHoldsDescriptionAndScripts() {
        val path = ModulePackager.createModuleZip(context, ModuleItem("z", "Z", "描述", enableCommand = "on", disableCommand = "off"))
        val texts = ZipFile(path).use { zip ->
            zip.entries().toList().associate { it.name to zip.getInputStream(it).reader().readText() }
        }
        // Expects exactly three entries and no others, each holding its own text.
        assertEquals(mapOf("description.txt" to "描述", "enable.sh" to "on", "disable.sh" to "off"), texts)
    }

    @Test
    fun failedAddKeepsListUnchanged() {
        // A file where the modules folder belongs makes the zip impossible to write.
        File(context.filesDir, "modules").writeText("")
        val prefs = newPrefs()
        // runCatching turns the rethrown failure into a value, so the message and the unchanged
        // list can both be checked.
        val error = runCatching { await { prefs.addModule(ModuleItem("f", "F", "")) } }.exceptionOrNull()
        // orEmpty turns a missing exception or message into a failed startsWith check instead of a
        // NullPointerException.
        assertTrue(error?.message.orEmpty().startsWith("添加模块失败"))
        assertTrue(prefs.modules.value.isEmpty())
    }

    /**
     * Labels shared by the UI test: CREATE_ENTRY opens the form and CREATE submits it.
     */
    private companion object {
        const val CREATE_ENTRY = "创建新模块"
        const val CREATE = "ы│Аъ▓╜ ьаБьЪй"
    }
}
