/*
 * Launches an imported game and then applies the enhancement features the user has enabled for it.
 * The game is first recorded as running, both in Compose state and in preferences. After a short
 * pause it is started through its launch intent, and after a longer pause each enabled feature key
 * writes its system settings or runs a shell command. Every failure message is collected and shown
 * in one toast, and a notification and a summary toast follow.
 */
package com.example.kbattery

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.kbattery.utils.SettingsWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * Call this from a coroutine, because it suspends for about 6.5 seconds in total across its two
 * delays.
 */
suspend fun launchGameWithEnhancements(
    target: ImportedGame,
    prefs: SharedPreferences,
    packageManager: PackageManager,
    context: Context,
    enabledFeatures: List<FeatureItem>,
    expandedGamePackage: MutableState<String?>,
    runningPackages: MutableState<Set<String>>
) {
    // Closes the expanded game entry and adds the package to the running set, then saves that set
    // under "running_packages" so it outlasts the process.
    expandedGamePackage.value = null
    val current = runningPackages.value
    val next = current + target.packageName
    runningPackages.value = next
    prefs.edit().putStringSet("running_packages", next).apply()

    // Waits 1.5 seconds before the launch lookup.
    delay(1500)

    val launchIntent = packageManager.getLaunchIntentForPackage(target.packageName)
    // If the package has no launch intent, the function shows a toast and stops, so no feature is
    // applied.
    if (launchIntent == null) {
        Toast.makeText(context, "未找到可启动入口", Toast.LENGTH_SHORT).show()
        return
    }
    context.startActivity(launchIntent)

    // Waits 5 seconds after starting the game before any setting is written.
    delay(5000)

    val resolver: ContentResolver = context.contentResolver
    val errors = mutableListOf<String>()

    // A feature counts as enabled when any item's key matches; duplicate items change nothing.
    if (enabledFeatures.any { it.key == "game_driver_switch" }) {
        // A non-null result from SettingsWriter is taken as an error message and added to the
        // list; the remaining writes still run.
        SettingsWriter.putGlobal(resolver, "updatable_driver_production_opt_in_apps", "")?.let { errors.add(it) }
        SettingsWriter.putGlobal(resolver, "updatable_driver_production_opt_out_apps", "")?.let { errors.add(it) }
        SettingsWriter.putGlobal(resolver, "updatable_driver_prerelease_opt_in_apps", target.packageName)?.let { errors.add(it) }
    }

    if (enabledFeatures.any { it.key == "monster_plus" }) {
        val monsterMode = prefs.getString("monster_mode", "turbo")
        // For example, "plus" gives "7"; "turbo", the default, or any other stored value gives
        // "5".
        val powerMode = if (monsterMode == "plus") "7" else "5"
        SettingsWriter.putSecure(resolver, "game_plus_mode_key", "1")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "power_save_type", powerMode)?.let { errors.add(it) }
        SettingsWriter.putSystem(resolver, "power_save_type", powerMode)?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "com.vivo.vivoconsole.icon.status", "2")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "memc_main_switch_setting", "0")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "system_property_power_mode_type", powerMode)?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "bench_mark_mode", "1")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "enable_vivoperf_test", "1")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "pem_in_ccc_mode", "1")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "vivo_carlife_switch_setting", "1")?.let { errors.add(it) }
    }

    if (enabledFeatures.any { it.key == "compile_boot" }) {
        val command = "cmd package bg-dexopt-job\n"
        try {
            // Starts sh through Shizuku and writes the script to its standard input; closing the
            // stream lets the shell reach end of input, and waitFor blocks until it exits.
            val process = Shizuku.newProcess(arrayOf("sh"), null, null)
            process.outputStream.use { os ->
                os.write(("#!/system/bin/sh\n$command\n").toByteArray())
                os.flush()
            }
            process.waitFor()
        } catch (e: Exception) {
            errors.add("compile_boot执行异常: ${e.message}")
        }
    }

    if (enabledFeatures.any { it.key == "touch_boost" }) {
        val value = "1,7,7,7"
        SettingsWriter.putSecure(resolver, "vts_game_para_adjust", value)?.let { errors.add(it) }
    }

    if (enabledFeatures.any { it.key == "game_network_boost" }) {
        SettingsWriter.putGlobal(resolver, "vivo_smart_cloud_acc_enable_state", "1")?.let { errors.add(it) }
    }

    if (enabledFeatures.any { it.key == "visual_enhancement" }) {
        SettingsWriter.putSecure(resolver, "gamecube_hawkeye_effective", "1")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "vivo_display_color_mode", "272")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "accessibility_display_daltonizer_enabled", "1")?.let { errors.add(it) }
        SettingsWriter.putSecure(resolver, "accessibility_display_daltonizer", "1036")?.let { errors.add(it) }
    }

    if (errors.isNotEmpty()) {
        // The error toast is shown on the main dispatcher.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, errors.joinToString("\n"), Toast.LENGTH_LONG).show()
        }
    }

    // The success message lists every enabled feature name, even when some of their writes failed.
    val successMessage = if (enabledFeatures.isEmpty()) {
        "游戏已启动，未启用增强功能"
    } else {
        "已执行：" + enabledFeatures.joinToString("、") { it.name }
    }
    showEnhancementNotification(context, "${target.appName} 增强已应用", successMessage)
    Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show()
}
