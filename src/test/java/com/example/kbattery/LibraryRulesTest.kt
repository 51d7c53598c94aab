/*
 * Tests the library's non-UI logic under Robolectric: battery-optimisation writes and restores,
 * parsing of settings-put scripts, the DEX compile task and callers attaching to it, the
 * keep-alive service cycle, and the apk helpers that go through ShizukuStandIn. Background work
 * runs on Dispatchers.IO while the test thread drives the main looper through idleUntil, so any
 * step that hops to Dispatchers.Main can still finish. The tests share the "library_settings"
 * preferences and the application's content resolver. ShizukuStandIn.attach comes before any code
 * that sends shell commands, and after detach those commands fail.
 */
package com.example.kbattery

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.kbattery.stubs.ShizukuStandIn
import com.example.kbattery.utils.AdbInstaller
import com.example.kbattery.utils.SettingsWriter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LibraryRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cr = app.contentResolver
    private val prefs = app.getSharedPreferences("library_settings", Context.MODE_PRIVATE)

    // This thread is the main looper's: run it while background work waits for Dispatchers.Main.
    private fun idleUntil(condition: () -> Boolean) {
        // Polls every 5 ms for up to 20 seconds and idles the main looper on each pass. The final
        // assertTrue checks the condition once more, so a timeout fails the test instead of
        // returning quietly.
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    private fun onIo(block: suspend () -> Unit) {
        // isCompleted also turns true when the job ends by failing, so only the assertions after
        // an onIo call show whether the block did its work.
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        idleUntil { job.isCompleted }
    }

    @Test
    fun batteryOptimisationWritesAndRestoresEverySettingInItsOwnTable() {
        // Keys the enable step must change in Settings.Global; the secure list names those it must
        // change in Settings.Secure.
        val global = ("low_power low_power_mode_opened low_power_standby_enabled extra_low_power cached_apps_freezer " +
            "adaptive_battery_management_enabled setupwizard_nps_status").split(" ")
        val secure = ("adaptive_connectivity_enabled adaptive_connectivity_wifi_enabled adaptive_connectivity_mobile_network_enabled " +
            "adaptive_sliding_frame_change vivo_ltpo_setting vivo_adaptive_contrast_state adaptive_sleep adaptive_charging_enabled " +
            "operator_service_improve_plan user_experience_improve_plan user_experience_improve_plan_first_close " +
            "vivo_smart_recommend_service_status vivo_personalized_recommend_status vivo_recommended_status pempsmstate " +
            "pemMonsterState powermonitor").split(" ")
        // The same name in both tables, with different values, shows which table each step used.
        (global + secure).forEach { Settings.Global.putString(cr, it, "g_$it"); Settings.Secure.putString(cr, it, "s_$it") }
        // Shared by both calls. After the restore it must hold exactly one line, so the two runs
        // together add nothing else to it.
        val output = mutableStateListOf<String>()

        onIo { applyBatteryOptimizationSettings(true, app, prefs, output) }
        // Each global key must change in Global while its Secure twin keeps its "s_" value, which
        // proves the write went only to Global. The next line checks the reverse for the secure
        // keys.
        global.forEach { assertNotEquals(it, "g_$it", Settings.Global.getString(cr, it)); assertEquals("s_$it", Settings.Secure.getString(cr, it)) }
        secure.forEach { assertEquals("g_$it", Settings.Global.getString(cr, it)); assertNotEquals(it, "s_$it", Settings.Secure.getString(cr, it)) }
        assertEquals("enabled", Settings.Global.getString(cr, "cached_apps_freezer"))

        // Restore run: every key in both tables must return to its seeded "g_" or "s_" value, so
        // the enable step has to keep what it overwrote.
        onIo { applyBatteryOptimizationSettings(false, app, prefs, output) }
        (global + secure).forEach {
            assertEquals("g_$it", Settings.Global.getString(cr, it))
            assertEquals("s_$it", Settings.Secure.getString(cr, it))
        }
        assertEquals(listOf("设置已全部写入"), output.toList())
    }

    @Test
    fun settingsPutLinesAreWrittenAndEverythingElseStaysForTheShell() {
        // Lines whose value is not one plain word, or that sit inside a block, are left to the shell.
        val shellLines = "  settings put secure s_key a b\n  echo hi\nsettings put vendor v_key 1\nsettings get global g_key\n" +
            "settings put system q_key \"a b\"\nsettings put global c_key 2; echo ok\nsettings put global t_key 3 # note\n" +
            "if [ -e /nonexistent ]; then\n  settings put global if_key 1\nfi"
        // The commented put line, the blank line and the shell lines must come back in shellScript
        // in their original order. The plain put lines are removed and written, including the one
        // with the upper-case GLOBAL table name and the CRLF ending. after_key shows that parsing
        // goes on past the if block.
        val script = "# settings put global commented 1\n\nsettings put GLOBAL g_key 1\r\nsettings put system sys_key 5\n" +
            "$shellLines\nsettings put global after_key 4"
        val result = SettingsWriter.parseAndExecuteSettingsCommands(cr, script)
        // The final after_key line is absent here because it was applied. The shell lines keep
        // their leading spaces.
        assertEquals("# settings put global commented 1\n\n$shellLines", result.shellScript)
        assertEquals(emptyList<String>(), result.settingsErrors)
        assertEquals("1", Settings.Global.getString(cr, "g_key"))
        assertEquals("5", Settings.System.getString(cr, "sys_key"))
        assertEquals("4", Settings.Global.getString(cr, "after_key"))
        // No shell runs in this test, so none of the lines handed to the shell can have set these
        // keys.
        listOf("commented", "c_key", "t_key", "if_key").forEach { assertNull(it, Settings.Global.getString(cr, it)) }
        assertNull(Settings.Secure.getString(cr, "s_key"))
        assertNull(Settings.System.getString(cr, "q_key"))
    }

    /**
     * Holds one full set of the states that executeDexCompile and attachToExistingCompile update,
     * so two callers can be compared side by side. dialog starts true so the test can see it
     * closed afterwards.
     */
    private class CompileStates {
        val dialog = mutableStateOf(true)
        val progress = mutableStateOf(false)
        val running = mutableStateOf(false)
        val fraction = mutableStateOf(0f)
        val compiled = mutableStateOf(0)
        val status = mutableStateOf("")
        val total = mutableStateOf(0)
        val current = mutableStateOf("")
        fun start() = executeDexCompile(dialog, progress, running, fraction, compiled, status, total, current)
        fun attach() = attachToExistingCompile(dialog, progress, running, fraction, compiled, status, total, current)
    }

    @Test
    fun dexCompileCountsThroughAndAnAttachFollowsTheRunningOneOrItsFailure() {
        // The returned object records every command sent through it in commands(), which the check
        // at the end of this part counts.
        val shizuku = ShizukuStandIn.attach(true)
        val names = listOf("com.test.a", "com.test.b", "com.test.c")
        names.forEach { name ->
            shadowOf(app.packageManager).installPackage(
                PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name } }
            )
        }
        // Robolectric already lists packages besides the three added here, so the totals are
        // compared with this count and not with 3.
        val count = app.packageManager.getInstalledPackages(0).size
        dexCompileContext = app
        val first = CompileStates()
        val second = CompileStates()
        first.start()
        // Its first step waits for the main looper, which this thread holds: still running.
        assertTrue(isCompileTaskRunning())
        // Called while the first run is going, so it must follow that run. The command count below
        // proves it does not start a second one.
        second.attach()
        idleUntil { !isCompileTaskRunning() && !first.running.value && !second.running.value }
        for (states in listOf(first, second)) {
            assertEquals("✅ DEX编译完成!", states.status.value)
            assertEquals(count, states.compiled.value)
            assertEquals(count, states.total.value)
            assertEquals(1f, states.fraction.value)
            // When done, each caller keeps progress true and has its dialog closed.
            assertTrue(states.progress.value && !states.dialog.value)
        }
        // Each package must appear in exactly one compile command. The trailing space keeps
        // "com.test.a" from matching a longer package name.
        names.forEach { name -> assertEquals(1, shizuku.commands().count { it.contains("cmd package compile -m speed -f $name ") }) }

        // With ShizukuStandIn detached the compile fails, and a caller that attached to the
        // failing run must report a status starting with "❌" as well.
        ShizukuStandIn.detach()
        val failed = CompileStates().apply { start() }
        val follower = CompileStates().apply { attach() }
        idleUntil { !isCompileTaskRunning() && !failed.running.value && !follower.running.value }
        assertTrue(failed.status.value, failed.status.value.startsWith("❌"))
        assertTrue(follower.status.value, follower.status.value.startsWith("❌"))
    }

    @Test
    fun keepAliveCycleWritesOnlyTheSwitchedOnFeatures() {
        // This capacity comes back below as smart_charge_upper_value "57", so the direct-power
        // step writes the current battery level.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Reads the text of notification 1109. It stays null until the service posts that
        // notification.
        fun statusText() = notifications.getNotification(1109)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

        // commit writes synchronously, so the flag is stored before the service is created.
        prefs.edit().putBoolean("global_frame_interpolation", true).commit()
        var service = Robolectric.buildService(ForegroundKeepAliveService::class.java).create()
        idleUntil { statusText() == "正在执行: 全局插帧" }
        // Only frame interpolation is on, so its key is written and the direct-power key stays
        // unset.
        assertEquals("1:1:pid:48:144", Settings.Secure.getString(cr, "gamecube_frame_interpolation"))
        assertNull(Settings.Secure.getString(cr, "smart_charge_upper_value"))
        // Destroyed before the next create, so the second service starts with the new preferences.
        service.destroy()

        prefs.edit().putBoolean("global_frame_interpolation", false).putBoolean("direct_power", true).commit()
        service = Robolectric.buildService(ForegroundKeepAliveService::class.java).create()
        idleUntil { statusText() == "正在执行: 直驱供电" }
        assertEquals("57", Settings.Secure.getString(cr, "smart_charge_upper_value"))
        assertEquals("1", Settings.Secure.getString(cr, "settings_battery_charge_director"))
        service.destroy()
    }

    @Test
    fun apkVersionInfoTakesBothValuesFromAaptsOneLine() {
        ShizukuStandIn.attach(true)
        // The build's resource apk, whose manifest gives versionCode 1 and versionName 1.0.
        val apk = File("target/android/resources.ap_").absolutePath
        // versionName "1.0" and versionCode 1 must both come from this one apk.
        assertEquals(AdbInstaller.AppVersionInfo("1.0", 1), AdbInstaller.getApkVersionInfo(apk))
    }

    @Test
    fun aFailedPackageInstallIsReportedAsFailed() {
        ShizukuStandIn.attach(true)
        // pm is missing here, so the install step fails as it would on a rejected package.
        val (installed, message) = AdbInstaller.installApkViaShizuku(app, R.drawable.ic_app_logo, "kbattery_test.apk")
        assertFalse(message, installed)
    }
}
