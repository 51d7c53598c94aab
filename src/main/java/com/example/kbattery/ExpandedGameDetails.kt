/*
 * Composes the expanded body of an imported game's card and holds the code that applies and
 * reverts its features on the device. Before a game starts, each feature is a tappable row that
 * calls toggleFeature, which inverts the shown state and runs applyToggle on IO, which in turn
 * calls applyModuleFeature; the start button hands the enabled features to
 * launchGameWithEnhancements. While running, only a summary and a stop button are shown, and
 * clearFeatures writes fixed values, then drops the game from runningPackages and its stored copy.
 * System settings go through SettingsWriter and shell lines go to sh started through Shizuku.
 */
package com.example.kbattery

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.widget.Toast

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.kbattery.utils.SettingsWriter

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import rikka.shizuku.Shizuku

/**
 * Declared on AnimatedVisibilityScope, so it can only be called from inside an AnimatedVisibility
 * content block. isRunning selects one of two layouts: feature rows plus a start button, or a
 * summary plus a stop button.
 */
@Composable
internal fun AnimatedVisibilityScope.ExpandedGameDetails(
    isRunning: Boolean,
    game: ImportedGame,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    packageManager: PackageManager,
    context: Context,
    colorScheme: ColorScheme,
    importedGames: MutableState<List<ImportedGame>>,
    expandedGamePackage: MutableState<String?>,
    runningPackages: MutableState<Set<String>>
) {
    Column {
        Spacer(modifier = Modifier.height(12.dp))
        // While the game is running, features cannot be toggled. The screen only lists the enabled
        // ones and offers Stop.
        if (!isRunning) {
            // One row per feature in list order, each followed by a 6 dp spacer.
            for (feature in game.features) {
                // This is the flag in the game instance passed in; it changes only after
                // updateImportedGame replaces that game in importedGames and the card recomposes
                // with the new instance.
                val enabled = feature.enabled
                // monster_plus gets a row with a mode button and no switch; every other key takes
                // the else branch with a switch.
                if (feature.key == "monster_plus") {
                    // Read from prefs only the first time this row is composed. The "monster_mode"
                    // key is shared by every game, and applyModuleFeature reads the same key when
                    // it picks the power mode value.
                    var gameMonsterMode by remember { mutableStateOf(prefs.getString("monster_mode", "turbo")) }
                    // Any stored value other than "plus", including null, is shown as Turbo. This
                    // matches the "7"/"5" choice in applyModuleFeature.
                    val monsterStatus = if (!enabled) {
                        "已关闭"
                    } else if (gameMonsterMode == "plus") {
                        "Plus"
                    } else {
                        "Turbo"
                    }
                    // Same three-way choice as monsterStatus, giving the second line under the row
                    // label.
                    val monsterDescription = if (!enabled) {
                        "当前已关闭"
                    } else if (gameMonsterMode == "plus") {
                        "当前模式Plus 推荐佩戴散热器"
                    } else {
                        "当前模式Turbo"
                    }
                    // This row's own menu flag, separate from the chip menu on the library screen.
                    var gameMonsterMenuExpanded by remember { mutableStateOf(false) }
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = colorScheme.secondaryContainer.copy(alpha = 0.4f),
                        contentColor = colorScheme.onSecondaryContainer
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the text column all width the mode button leaves
                            // over.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(text = feature.key)
                                Text(text = monsterDescription)
                            }
                            Box {
                                // The mode menu only opens while the feature is enabled. This row
                                // has no switch of its own, so monster_plus is enabled or disabled
                                // somewhere other than this screen.
                                TextButton(onClick = { gameMonsterMenuExpanded = true }, enabled = enabled) {
                                    // Shows the same status the row description is built from, so
                                    // the two never disagree.
                                    Text(text = monsterStatus)
                                }
                                DropdownMenu(
                                    expanded = gameMonsterMenuExpanded,
                                    onDismissRequest = { gameMonsterMenuExpanded = false }
                                ) {
                                    // Choosing a mode only stores it and does not reapply
                                    // anything. The new mode takes effect the next time
                                    // monster_plus is applied.
                                    DropdownMenuItem(
                                        text = { Text(text = "Turbo") },
                                        onClick = {
                                            gameMonsterMode = "turbo"
                                            prefs.edit().putString("monster_mode", "turbo").apply()
                                            gameMonsterMenuExpanded = false
                                        }
                                    )
                                    // plus is the only stored value that later selects the higher
                                    // power mode value in applyModuleFeature.
                                    DropdownMenuItem(
                                        text = { Text(text = "Plus") },
                                        onClick = {
                                            gameMonsterMode = "plus"
                                            prefs.edit().putString("monster_mode", "plus").apply()
                                            gameMonsterMenuExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // `enabled` is a remember key, so the cached lambda is rebuilt after every
                    // toggle. A lambda kept from an earlier composition would invert a stale
                    // value.
                    val onToggle = remember(enabled, scope, game, feature, context, prefs) {
                        { toggleFeature(enabled, scope, game, feature, context, prefs, importedGames) }
                    }
                    // Tapping anywhere on the row toggles, not only the switch.
                    Surface(
                        onClick = onToggle,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = if (enabled) {
                            colorScheme.secondaryContainer.copy(alpha = 0.4f)
                        } else {
                            colorScheme.surfaceVariant.copy(alpha = 0.3f)
                        },
                        contentColor = if (enabled) colorScheme.onSecondaryContainer else colorScheme.onSurfaceVariant
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(text = feature.key, modifier = Modifier.weight(1f))
                            // Both this switch and the row click call toggleFeature with the same
                            // shown state, so either input produces the same request.
                            Switch(
                                checked = enabled,
                                onCheckedChange = {
                                    toggleFeature(enabled, scope, game, feature, context, prefs, importedGames)
                                }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
            }
            // importedGames is not a key here: startGame reads importedGames.value when the button
            // is clicked, so the lambda always sees the current list.
            val onStart = remember(game, scope, prefs, packageManager, context) {
                {
                    startGame(
                        scope, importedGames, game, prefs, packageManager, context,
                        expandedGamePackage, runningPackages
                    )
                }
            }
            // This button exists only in the not-running layout.
            Button(
                onClick = onStart,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
            ) {
                Text(text = "Start enhancement")
            }
        } else {
            Spacer(modifier = Modifier.height(16.dp))
            // Taken from this game instance; switches cannot change while running because the rows
            // are hidden.
            val enabledFeatures = game.features.filter { it.enabled }
            // With no enabled features the summary card and its spacer are left out, and only the
            // Stop button remains.
            if (enabledFeatures.isNotEmpty()) {
                // Lists the enabled feature keys only; it has no controls.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = colorScheme.primaryContainer.copy(alpha = 0.2f),
                    contentColor = colorScheme.onPrimaryContainer
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        enabledFeatures.forEach { feature ->
                            Text(text = feature.key, color = colorScheme.onPrimaryContainer)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
            // The two state holders are not keys; they are read through .value when the lambda
            // runs, so a kept lambda still sees current values.
            val onStop: () -> Unit = remember(context, game, prefs, scope) {
                { scope.launch { clearFeatures(context, game, prefs, runningPackages, expandedGamePackage) } }
            }
            // Taller than the start button and drawn in the error container colors.
            Button(
                onClick = onStop,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorScheme.errorContainer,
                    contentColor = colorScheme.onErrorContainer
                )
            ) {
                Text(text = "Stop enhancement")
            }
        }
    }
}

private fun startGame(
    scope: CoroutineScope,
    importedGames: MutableState<List<ImportedGame>>,
    game: ImportedGame,
    prefs: SharedPreferences,
    packageManager: PackageManager,
    context: Context,
    expandedGamePackage: MutableState<String?>,
    runningPackages: MutableState<Set<String>>
) {
    // Looks the game up again in the current importedGames list so the features reflect the latest
    // toggles, not the possibly older `game` captured by the composable. first() throws
    // NoSuchElementException if the package is no longer in the list.
    val target = importedGames.value.first { it.packageName == game.packageName }
    // The enabled features are captured here, on the caller's thread, before the coroutine starts.
    // A toggle made after the click does not change what this start applies.
    val enabledFeatures = target.features.filter { it.enabled }
    // The coroutine runs on the scope's own dispatcher; the game and its feature list are already
    // fixed when it starts.
    scope.launch {
        launchGameWithEnhancements(
            target, prefs, packageManager, context, enabledFeatures,
            expandedGamePackage, runningPackages
        )
    }
}

// Restores fixed default values for every enabled feature and marks the game as stopped.
private suspend fun clearFeatures(
    context: Context,
    game: ImportedGame,
    prefs: SharedPreferences,
    runningPackages: MutableState<Set<String>>,
    expandedGamePackage: MutableState<String?>
) {
    val cr = context.contentResolver
    // Each block runs only if that feature is enabled on this game instance. Features that are off
    // leave their settings untouched.
    if (game.features.any { it.key == "monster_plus" && it.enabled }) {
        // Fixed values, not the backups applyModuleFeature saved; e.g. power_save_type is set to 1
        // in both the secure and system tables whatever it held before enabling.
        SettingsWriter.putSecure(cr, "game_plus_mode_key", "0")
        SettingsWriter.putSecure(cr, "power_save_type", "1")
        SettingsWriter.putSystem(cr, "power_save_type", "1")
        SettingsWriter.putSecure(cr, "com.vivo.vivoconsole.icon.status", "0")
        SettingsWriter.putSecure(cr, "memc_main_switch_setting", "1")
        SettingsWriter.putSecure(cr, "system_property_power_mode_type", "1")
        SettingsWriter.putSecure(cr, "bench_mark_mode", "0")
        SettingsWriter.putSecure(cr, "enable_vivoperf_test", "0")
        SettingsWriter.putSecure(cr, "pem_in_ccc_mode", "0")
        SettingsWriter.putSecure(cr, "vivo_carlife_switch_setting", "0")
        // These fourteen lines are the same, in the same order, as the revert script in
        // applyModuleFeature; the extra lines the apply script runs, such as the thermal overrides
        // and broadcasts, have no counterpart here.
        val shellScript = "setprop debug.jpegdec.high.perf 0\nsetprop debug.ui.perfmode.enable 0\nsetprop debug.sf.hw 0\nsetprop debug.egl.hw 0\nsetprop debug.sf.auto_latch_unsignaled 0\nsetprop debug.sf.disable_client_composition_cache 0\nsetprop debug.sf.enable_gl_backpressure 0\nsetprop debug.sf.enable_hwc_vds 0\nsetprop debug.sf.predict_hwc_composition_strategy 0\ncmd jobscheduler reset-flex-policy\ncmd jobscheduler cache-config-changes off\ncmd power set-adaptive-power-saver-enabled true\ncmd power set-fixed-performance-mode-enabled false\nsetprop debug.vivo.perftest false"
        // The script runs on IO, so the UI thread does not wait for it. Without Shizuku the error
        // is shown and the game is still marked as stopped below.
        try {
            withContext(Dispatchers.IO) {
                // Starts `sh` through Shizuku and sends the script on stdin rather than as arguments.
                // The leading "#!" line is read by sh as an ordinary comment.
                val process = Shizuku.newProcess(arrayOf("sh"), null, null)
                // `use` closes stdin, and sh only exits once it sees end of input. Without the
                // close, waitFor below would never return.
                process.outputStream.use {
                    // The trailing "\n" ends the last command, which has no newline of its own.
                    it.write(("#!/system/bin/sh\n" + shellScript + "\n").toByteArray(Charsets.UTF_8))
                    it.flush()
                }
                // Only waits for the script to finish. Its exit code is not read, and shell output
                // never reaches the user.
                process.waitFor()
            }
        } catch (e: Exception) {
            // Runs after withContext has left IO, so the toast is shown from the calling
            // coroutine's thread.
            showToggleError(context, e)
        }
    }
    if (game.features.any { it.key == "touch_boost" && it.enabled }) {
        // Writes null for these keys, while network boost gets "-1" and monster_plus gets fixed
        // values.
        SettingsWriter.putSecure(cr, "vts_game_para_adjust", null)
    }
    // -1 is the same value the disable branch of applyModuleFeature falls back to when no network
    // backup exists.
    if (game.features.any { it.key == "game_network_boost" && it.enabled }) {
        SettingsWriter.putGlobal(cr, "vivo_smart_cloud_acc_enable_state", "-1")
    }
    if (game.features.any { it.key == "visual_enhancement" && it.enabled }) {
        // All three writes pass null instead of a saved value.
        SettingsWriter.putSecure(cr, "gamecube_hawkeye_effective", null)
        SettingsWriter.putSecure(cr, "vivo_display_color_mode", null)
        SettingsWriter.putSecure(cr, "accessibility_display_daltonizer_enabled", null)
    }
    // Removing a package that is not in the set leaves the set unchanged. The same set is
    // persisted under "running_packages" so it survives a restart.
    val newPackages = runningPackages.value - game.packageName
    // A new set is assigned, so every reader of runningPackages, including this card's isRunning
    // flag, recomposes into the not-running layout.
    runningPackages.value = newPackages
    prefs.edit().putStringSet("running_packages", newPackages).apply()
    // Collapses the expanded item, because the game just left the running state.
    expandedGamePackage.value = null
    // Shown whether or not the shell script succeeded; a script failure has already shown its own
    // error toast.
    Toast.makeText(context, "已终止增强并执行还原", Toast.LENGTH_SHORT).show()
}

// Backs up and applies a feature's system settings, or restores them from the backup.
// Returns the errors reported by the settings writes.
@Throws(IOException::class, InterruptedException::class)
internal suspend fun applyModuleFeature(
    cr: ContentResolver,
    prefs: SharedPreferences,
    backupKeyPrefix: String,
    featureKey: String,
    enabled: Boolean
): List<String> {
    // Errors are collected instead of stopping at the first one, so every write below is still
    // attempted. Only settings-write errors are returned; shell failures add nothing here. An
    // unknown featureKey does nothing and returns an empty list.
    val errors = mutableListOf<String>()
    // Enabling always saves the current values under backup keys first, then writes the new
    // values. The disabled branch reads those same keys back.
    if (enabled) {
        // Cases match the feature keys built in loadImportedGames; game_driver_switch and
        // compile_boot have no case, so toggling them writes nothing here and returns an empty
        // list.
        when (featureKey) {
            "game_network_boost" -> {
                // Backup keys are the prefix plus a suffix, e.g. prefix "com.game" gives
                // "com.game_network". A null current value passed to putString removes the backup
                // key. The restore then finds no value and falls back to "-1".
                prefs.edit().putString("${backupKeyPrefix}_network", SettingsWriter.safeGetGlobal(cr, "vivo_smart_cloud_acc_enable_state")).apply()
                // With the prefix applyToggle builds, package com.game stores this backup as
                // backup_com.game_game_network_boost_network.
                val err = SettingsWriter.putGlobal(cr, "vivo_smart_cloud_acc_enable_state", "1")
                // The writer returns null on success and an error message otherwise; every write
                // below follows this check.
                if (err != null) {
                    errors.add(err)
                }
            }
            "visual_enhancement" -> {
                // One editor, so all four backups are applied together. apply() updates the
                // in-memory prefs at once and writes to disk later.
                val editor = prefs.edit()
                // The four suffixes here, _hawkeye, _color_mode, _daltonizer_enabled and
                // _daltonizer, must match the ones the disable branch reads, or the restore finds
                // null.
                editor.putString("${backupKeyPrefix}_hawkeye", SettingsWriter.safeGetSecure(cr, "gamecube_hawkeye_effective"))
                editor.putString("${backupKeyPrefix}_color_mode", SettingsWriter.safeGetSecure(cr, "vivo_display_color_mode"))
                editor.putString("${backupKeyPrefix}_daltonizer_enabled", SettingsWriter.safeGetSecure(cr, "accessibility_display_daltonizer_enabled"))
                editor.putString("${backupKeyPrefix}_daltonizer", SettingsWriter.safeGetSecure(cr, "accessibility_display_daltonizer"))
                editor.apply()

                // Writes go in the same order as the backups, and a failure does not stop the next
                // one; e.g. if the first two fail, errors holds two messages and the last two
                // values are still written.
                var err = SettingsWriter.putSecure(cr, "gamecube_hawkeye_effective", "1")
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "vivo_display_color_mode", "272")
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "accessibility_display_daltonizer_enabled", "1")
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "accessibility_display_daltonizer", "1036")
                if (err != null) {
                    errors.add(err)
                }
            }
            "monster_plus" -> {
                // Each of the ten settings written below has a backup key here, and the disabled
                // branch restores each one from its key.
                val editor = prefs.edit()
                // Suffix names differ from the setting names; power_save_type is backed up twice,
                // as _power_save_secure from the secure table and _power_save_system from the
                // system table.
                editor.putString("${backupKeyPrefix}_game_plus_mode", SettingsWriter.safeGetSecure(cr, "game_plus_mode_key"))
                editor.putString("${backupKeyPrefix}_power_save_secure", SettingsWriter.safeGetSecure(cr, "power_save_type"))
                editor.putString("${backupKeyPrefix}_power_save_system", SettingsWriter.safeGetSystem(cr, "power_save_type"))
                editor.putString("${backupKeyPrefix}_vivo_icon", SettingsWriter.safeGetSecure(cr, "com.vivo.vivoconsole.icon.status"))
                editor.putString("${backupKeyPrefix}_memc_switch", SettingsWriter.safeGetSecure(cr, "memc_main_switch_setting"))
                editor.putString("${backupKeyPrefix}_power_mode_type", SettingsWriter.safeGetSecure(cr, "system_property_power_mode_type"))
                editor.putString("${backupKeyPrefix}_bench_mark", SettingsWriter.safeGetSecure(cr, "bench_mark_mode"))
                editor.putString("${backupKeyPrefix}_vivo_perf", SettingsWriter.safeGetSecure(cr, "enable_vivoperf_test"))
                editor.putString("${backupKeyPrefix}_pem_ccc", SettingsWriter.safeGetSecure(cr, "pem_in_ccc_mode"))
                editor.putString("${backupKeyPrefix}_vivo_carlife", SettingsWriter.safeGetSecure(cr, "vivo_carlife_switch_setting"))
                editor.apply()

                // Example: a stored "monster_mode" of "plus" gives "7"; "turbo", a missing key or
                // any other value gives "5". The same value goes to every write that uses pwrMode.
                val pwrMode = if (prefs.getString("monster_mode", "turbo") == "plus") "7" else "5"

                // This key is set to 1 in either mode; only the two power_save_type writes and the
                // power mode type write use pwrMode.
                var err = SettingsWriter.putSecure(cr, "game_plus_mode_key", "1")
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "power_save_type", pwrMode)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSystem(cr, "power_save_type", pwrMode)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "com.vivo.vivoconsole.icon.status", "2")
                if (err != null) {
                    errors.add(err)
                }
                // The one setting here turned to 0 on enable; clearFeatures sets it back to 1.
                err = SettingsWriter.putSecure(cr, "memc_main_switch_setting", "0")
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "system_property_power_mode_type", pwrMode)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "bench_mark_mode", "1")
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "enable_vivoperf_test", "1")
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "pem_in_ccc_mode", "1")
                if (err != null) {
                    errors.add(err)
                }
                // Last settings write. If starting sh or waiting on it throws below, the exception
                // leaves this function, the errors gathered so far are not returned, and
                // applyToggle's catch shows the exception instead.
                err = SettingsWriter.putSecure(cr, "vivo_carlife_switch_setting", "1")
                if (err != null) {
                    errors.add(err)
                }

                // Lines are run in the order appended. The final line has no "\n"; the one added
                // when the script is written ends it.
                val shellApply = StringBuilder()
                // The broadcast runs first, since sh executes the lines in append order.
                shellApply.append("am broadcast -a com.vivo.gamewatch.action.BENCHMARK_START\n")
                shellApply.append("setprop debug.jpegdec.high.perf 1\n")
                shellApply.append("setprop debug.ui.perfmode.enable 1\n")
                shellApply.append("setprop debug.sf.hw 1\n")
                shellApply.append("setprop debug.egl.hw 1\n")
                shellApply.append("setprop debug.sf.auto_latch_unsignaled 1\n")
                shellApply.append("setprop debug.sf.disable_client_composition_cache 0\n")
                shellApply.append("setprop debug.sf.enable_gl_backpressure 1\n")
                shellApply.append("setprop debug.sf.enable_hwc_vds 1\n")
                shellApply.append("setprop debug.sf.predict_hwc_composition_strategy 1\n")
                shellApply.append("cmd jobscheduler reset-flex-policy\n")
                shellApply.append("cmd jobscheduler cache-config-changes off\n")
                shellApply.append("cmd jobscheduler enable-flex-policy --option battery-not-low --option charging --option connectivity --option idle\n")
                shellApply.append("cmd power set-adaptive-power-saver-enabled false\n")
                shellApply.append("cmd power set-fixed-performance-mode-enabled true\n")
                shellApply.append("setprop debug.vivo.perftest true\n")
                shellApply.append("cmd shortcut reset-throttling\n")
                shellApply.append("cmd shortcut reset-all-throttling\n")
                // The same two services are stopped twice, once through cmd activity and once
                // through am; sh without -e moves on to the next line when one fails.
                shellApply.append("cmd thermalservice override-status 0\n")
                shellApply.append("cmd activity force-stop thermal-engine-v2\n")
                shellApply.append("cmd activity force-stop android.hardware.thermal@2.0-service.qti-v2\n")
                shellApply.append("am force-stop android.hardware.thermal@2.0-service.qti-v2\n")
                shellApply.append("am force-stop thermal-engine-v2\n")
                shellApply.append("am broadcast -a android.engineMode.closehighprotect.action --ez highprotect false")

                // Same stdin pattern as in clearFeatures: the stream is closed before waitFor so
                // sh reaches end of input and exits.
                val process = Shizuku.newProcess(arrayOf("sh"), null, null)
                // Same stdin pattern as clearFeatures: the header line, the script and a final
                // newline, then the stream is closed.
                process.outputStream.use {
                    it.write(("#!/system/bin/sh\n" + shellApply + "\n").toByteArray(Charsets.UTF_8))
                    it.flush()
                }
                // waitFor blocks the thread it is called on; when reached through toggleFeature
                // that is a Dispatchers.IO thread.
                process.waitFor()
            }
            "touch_boost" -> {
                // Example: for com.game the key is backup_com.game_touch_boost_touch, the same one
                // the disable branch reads.
                prefs.edit().putString("${backupKeyPrefix}_touch", SettingsWriter.safeGetSecure(cr, "vts_game_para_adjust")).apply()
                val err = SettingsWriter.putSecure(cr, "vts_game_para_adjust", "1,7,7,7")
                if (err != null) {
                    errors.add(err)
                }
            }
        }
    } else {
        // Disabling restores the saved backups, unlike clearFeatures, which writes fixed values. A
        // backup that was never saved reads as null and is passed to the writer as null.
        when (featureKey) {
            "game_network_boost" -> {
                // The only restore with a fallback value; every other restore writes null when its
                // backup is missing.
                val networkBackup = prefs.getString("${backupKeyPrefix}_network", null)
                // With no saved backup the network setting falls back to "-1", the same value
                // clearFeatures writes.
                val err = SettingsWriter.putGlobal(cr, "vivo_smart_cloud_acc_enable_state", networkBackup ?: "-1")
                if (err != null) {
                    errors.add(err)
                }
            }
            "visual_enhancement" -> {
                // All four backups are read before any write, so a failed write cannot affect what
                // the later writes restore.
                val hawkeyeBackup = prefs.getString("${backupKeyPrefix}_hawkeye", null)
                val colorModeBackup = prefs.getString("${backupKeyPrefix}_color_mode", null)
                val daltonizerEnabledBackup = prefs.getString("${backupKeyPrefix}_daltonizer_enabled", null)
                val daltonizerBackup = prefs.getString("${backupKeyPrefix}_daltonizer", null)

                // A null backup, e.g. when enable never ran for this game and feature, reaches
                // putSecure as null.
                var err = SettingsWriter.putSecure(cr, "gamecube_hawkeye_effective", hawkeyeBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "vivo_display_color_mode", colorModeBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "accessibility_display_daltonizer_enabled", daltonizerEnabledBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "accessibility_display_daltonizer", daltonizerBackup)
                if (err != null) {
                    errors.add(err)
                }
            }
            "monster_plus" -> {
                // All ten backups are read first, then written in the same order they were saved
                // in the enabled branch.
                val gamePlusModeBackup = prefs.getString("${backupKeyPrefix}_game_plus_mode", null)
                val powerSaveSecureBackup = prefs.getString("${backupKeyPrefix}_power_save_secure", null)
                val powerSaveSystemBackup = prefs.getString("${backupKeyPrefix}_power_save_system", null)
                val vivoIconBackup = prefs.getString("${backupKeyPrefix}_vivo_icon", null)
                val memcSwitchBackup = prefs.getString("${backupKeyPrefix}_memc_switch", null)
                val powerModeTypeBackup = prefs.getString("${backupKeyPrefix}_power_mode_type", null)
                val benchMarkBackup = prefs.getString("${backupKeyPrefix}_bench_mark", null)
                val vivoPerfBackup = prefs.getString("${backupKeyPrefix}_vivo_perf", null)
                val pemCccBackup = prefs.getString("${backupKeyPrefix}_pem_ccc", null)
                val vivoCarlifeBackup = prefs.getString("${backupKeyPrefix}_vivo_carlife", null)

                // Restores in the same order the enable branch wrote, starting with the plus mode
                // key.
                var err = SettingsWriter.putSecure(cr, "game_plus_mode_key", gamePlusModeBackup)
                if (err != null) {
                    errors.add(err)
                }
                // The secure backup goes back to the secure table here and the system backup to
                // the system table next, keeping the two copies of power_save_type apart.
                err = SettingsWriter.putSecure(cr, "power_save_type", powerSaveSecureBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSystem(cr, "power_save_type", powerSaveSystemBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "com.vivo.vivoconsole.icon.status", vivoIconBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "memc_main_switch_setting", memcSwitchBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "system_property_power_mode_type", powerModeTypeBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "bench_mark_mode", benchMarkBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "enable_vivoperf_test", vivoPerfBackup)
                if (err != null) {
                    errors.add(err)
                }
                err = SettingsWriter.putSecure(cr, "pem_in_ccc_mode", pemCccBackup)
                if (err != null) {
                    errors.add(err)
                }
                // Last restore; the revert script below runs even if some restores failed.
                err = SettingsWriter.putSecure(cr, "vivo_carlife_switch_setting", vivoCarlifeBackup)
                if (err != null) {
                    errors.add(err)
                }

                // The revert script sets fixed values and does not use backups. Most lines mirror
                // the ones in clearFeatures.
                val shellRevert = StringBuilder()
                shellRevert.append("setprop debug.jpegdec.high.perf 0\n")
                shellRevert.append("setprop debug.ui.perfmode.enable 0\n")
                shellRevert.append("setprop debug.sf.hw 0\n")
                shellRevert.append("setprop debug.egl.hw 0\n")
                shellRevert.append("setprop debug.sf.auto_latch_unsignaled 0\n")
                shellRevert.append("setprop debug.sf.disable_client_composition_cache 0\n")
                shellRevert.append("setprop debug.sf.enable_gl_backpressure 0\n")
                shellRevert.append("setprop debug.sf.enable_hwc_vds 0\n")
                shellRevert.append("setprop debug.sf.predict_hwc_composition_strategy 0\n")
                shellRevert.append("cmd jobscheduler reset-flex-policy\n")
                shellRevert.append("cmd jobscheduler cache-config-changes off\n")
                shellRevert.append("cmd power set-adaptive-power-saver-enabled true\n")
                shellRevert.append("cmd power set-fixed-performance-mode-enabled false\n")
                shellRevert.append("setprop debug.vivo.perftest false")

                val process = Shizuku.newProcess(arrayOf("sh"), null, null)
                process.outputStream.use {
                    it.write(("#!/system/bin/sh\n" + shellRevert + "\n").toByteArray(Charsets.UTF_8))
                    it.flush()
                }
                // As in the apply case, only a thrown exception from starting or waiting on sh
                // surfaces; failing script lines change nothing in errors.
                process.waitFor()
            }
            "touch_boost" -> {
                // A missing backup gives null, which is passed to putSecure unchanged.
                val touchBackup = prefs.getString("${backupKeyPrefix}_touch", null)
                val err = SettingsWriter.putSecure(cr, "vts_game_para_adjust", touchBackup)
                if (err != null) {
                    errors.add(err)
                }
            }
        }
    }
    // An empty list means every write reported success or the key had no case; applyToggle then
    // skips the error display.
    return errors
}

/**
 * Shared entry point for the row click and the switch: it computes the new state and hands the
 * work to applyToggle in a new coroutine, returning at once. The row only changes its look after
 * applyToggle replaces the game in importedGames.
 */
private fun toggleFeature(
    checked: Boolean,
    scope: CoroutineScope,
    game: ImportedGame,
    feature: FeatureItem,
    context: Context,
    prefs: SharedPreferences,
    importedGames: MutableState<List<ImportedGame>>
) {
    // `checked` is the state shown on screen, and the new state is always its inverse. The Surface
    // click and the Switch both pass the current `enabled`, so either one flips the feature once.
    val newEnabled = !checked
    // Runs on the IO dispatcher because applying a toggle can write system settings and wait on
    // shell processes.
    scope.launch(Dispatchers.IO) {
        // applyToggle switches to Main on its own for the list update and error display, so only
        // the settings and shell work stays on IO.
        applyToggle(game, feature, context, prefs, newEnabled, importedGames)
    }
}
