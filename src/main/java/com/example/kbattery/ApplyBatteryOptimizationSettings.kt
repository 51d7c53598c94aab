/*
 * Switches a fixed set of 24 Android system settings between a battery-saving profile and the
 * values they held before, using SharedPreferences as the backup store. When enabled, the suspend
 * function first reads each setting from the Global or Secure table through SettingsWriter and
 * saves it under a backup_battery_opt_ key, then writes the profile values. When disabled, it
 * reads those same keys back and writes them to the same settings. Both branches collect any
 * message returned by a write into an error list instead of stopping, then pass that list to
 * appendResults on the main dispatcher; an exception anywhere is logged and passed to showError
 * instead. Enabling must run before disabling for the restore to find anything, and each setting's
 * key name and Global/Secure table must stay identical across the backup, write and restore steps.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.kbattery.utils.SettingsWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 续航优化设置写入函数
 * 处理设置的开启和关闭逻辑，包括备份和恢复操作
 * 
 * @param checked 是否开启续航优化（true=开启，false=关闭/恢复）
 * @param context 应用上下文
 * @param prefs SharedPreferences实例
 * @param outputList 输出列表，用于显示执行结果
 */
suspend fun applyBatteryOptimizationSettings(
    checked: Boolean,
    context: Context,
    prefs: SharedPreferences,
    outputList: SnapshotStateList<String>
) {
    // One try block covers both branches, so an exception from any read, write or preference call
    // ends the run at that point. Settings already written stay written, the remaining ones are
    // skipped, and control goes to the catch below instead of to appendResults.
    try {
        // checked picks the direction: true backs up and then applies the profile, false restores
        // from the backup. Nothing here checks whether a backup exists or whether the profile is
        // already on.
        if (checked) {
            // 开启续航优化功能（备份当前设置并设置优化值）
            val contentResolver = context.contentResolver
            // 备份当前设置
            val backupEditor = prefs.edit()
            // Reads the current value of every setting the profile will change, before any write,
            // so the backup holds the device's own values. Each backup key pairs with one setting
            // name and one table, and the disable branch reads the same 24 keys. Adding a setting
            // means adding it here, in the writes below, and in both lists of the restore branch.
            val backupValues = mapOf(
                "backup_battery_opt_low_power" to SettingsWriter.safeGetGlobal(contentResolver, "low_power"),
                "backup_battery_opt_low_power_mode_opened" to SettingsWriter.safeGetGlobal(contentResolver, "low_power_mode_opened"),
                "backup_battery_opt_low_power_standby" to SettingsWriter.safeGetGlobal(contentResolver, "low_power_standby_enabled"),
                "backup_battery_opt_extra_low_power" to SettingsWriter.safeGetGlobal(contentResolver, "extra_low_power"),
                "backup_battery_opt_cached_apps_freezer" to SettingsWriter.safeGetGlobal(contentResolver, "cached_apps_freezer"),
                "backup_battery_opt_adaptive_connectivity" to SettingsWriter.safeGetSecure(contentResolver, "adaptive_connectivity_enabled"),
                "backup_battery_opt_adaptive_wifi" to SettingsWriter.safeGetSecure(contentResolver, "adaptive_connectivity_wifi_enabled"),
                "backup_battery_opt_adaptive_mobile" to SettingsWriter.safeGetSecure(contentResolver, "adaptive_connectivity_mobile_network_enabled"),
                "backup_battery_opt_adaptive_battery" to SettingsWriter.safeGetGlobal(contentResolver, "adaptive_battery_management_enabled"),
                "backup_battery_opt_adaptive_sliding_frame" to SettingsWriter.safeGetSecure(contentResolver, "adaptive_sliding_frame_change"),
                "backup_battery_opt_vivo_ltpo" to SettingsWriter.safeGetSecure(contentResolver, "vivo_ltpo_setting"),
                "backup_battery_opt_adaptive_contrast" to SettingsWriter.safeGetSecure(contentResolver, "vivo_adaptive_contrast_state"),
                "backup_battery_opt_adaptive_sleep" to SettingsWriter.safeGetSecure(contentResolver, "adaptive_sleep"),
                "backup_battery_opt_adaptive_charging" to SettingsWriter.safeGetSecure(contentResolver, "adaptive_charging_enabled"),
                "backup_battery_opt_setupwizard_nps" to SettingsWriter.safeGetGlobal(contentResolver, "setupwizard_nps_status"),
                "backup_battery_opt_operator_service" to SettingsWriter.safeGetSecure(contentResolver, "operator_service_improve_plan"),
                "backup_battery_opt_user_exp_plan" to SettingsWriter.safeGetSecure(contentResolver, "user_experience_improve_plan"),
                "backup_battery_opt_user_exp_plan_first" to SettingsWriter.safeGetSecure(contentResolver, "user_experience_improve_plan_first_close"),
                "backup_battery_opt_vivo_smart_recommend" to SettingsWriter.safeGetSecure(contentResolver, "vivo_smart_recommend_service_status"),
                "backup_battery_opt_vivo_personalized_recommend" to SettingsWriter.safeGetSecure(contentResolver, "vivo_personalized_recommend_status"),
                "backup_battery_opt_vivo_recommended" to SettingsWriter.safeGetSecure(contentResolver, "vivo_recommended_status"),
                "backup_battery_opt_pempsmstate" to SettingsWriter.safeGetSecure(contentResolver, "pempsmstate"),
                "backup_battery_opt_pem_monster_state" to SettingsWriter.safeGetSecure(contentResolver, "pemMonsterState"),
                "backup_battery_opt_power_monitor" to SettingsWriter.safeGetSecure(contentResolver, "powermonitor")
            )
            
            // 应用所有备份值
            for ((key, value) in backupValues) {
                // A null from safeGetGlobal or safeGetSecure is passed through. SharedPreferences
                // treats putString with null as removing that key, so the restore branch later
                // reads a null for a setting that had no value.
                backupEditor.putString(key, value)
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later call in the same process can read the backup even before the
            // file is written. Each enable overwrites the previous backup with whatever the
            // settings hold at that moment.
            backupEditor.apply()
            
            // 设置优化值
            val errors = mutableListOf<String>()
            
            // Each write is checked separately. A non-null return is taken as a message and
            // appended to errors, and the next write still runs, so one rejected setting does not
            // block the others. For example, if two of the 24 writes return messages, errors holds
            // those two strings in write order, and the other 22 settings are still changed.
            SettingsWriter.putGlobal(contentResolver, "low_power", "1")?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "low_power_mode_opened", "1")?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "low_power_standby_enabled", "1")?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "extra_low_power", "1")?.let { errors.add(it) }
            // This setting takes the word enabled rather than a digit, unlike every other value in
            // this list.
            SettingsWriter.putGlobal(contentResolver, "cached_apps_freezer", "enabled")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_connectivity_enabled", "1")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_connectivity_wifi_enabled", "1")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_connectivity_mobile_network_enabled", "1")?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "adaptive_battery_management_enabled", "1")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_sliding_frame_change", "1")?.let { errors.add(it) }
            // From here the profile mixes values: this and several later settings are written as 0
            // while their neighbours get 1, so each value belongs to its own setting and cannot be
            // copied from the line above.
            SettingsWriter.putSecure(contentResolver, "vivo_ltpo_setting", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_adaptive_contrast_state", "1")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_sleep", "1")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_charging_enabled", "1")?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "setupwizard_nps_status", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "operator_service_improve_plan", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "user_experience_improve_plan", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "user_experience_improve_plan_first_close", "1")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_smart_recommend_service_status", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_personalized_recommend_status", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_recommended_status", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "pempsmstate", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "pemMonsterState", "0")?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "powermonitor", "0")?.let { errors.add(it) }
            
            // appendResults receives the collected errors together with outputList. Switching to
            // Dispatchers.Main first keeps changes to the SnapshotStateList, which the UI
            // observes, on the main thread, whatever dispatcher the caller used.
            withContext(Dispatchers.Main) {
                appendResults(outputList, errors, context)
            }
        } else {
            // 关闭续航优化功能（恢复备份设置）
            val contentResolver = context.contentResolver
            // 恢复备份设置
            val backupValues = mapOf(
                "backup_battery_opt_low_power" to prefs.getString("backup_battery_opt_low_power", null),
                "backup_battery_opt_low_power_mode_opened" to prefs.getString("backup_battery_opt_low_power_mode_opened", null),
                "backup_battery_opt_low_power_standby" to prefs.getString("backup_battery_opt_low_power_standby", null),
                "backup_battery_opt_extra_low_power" to prefs.getString("backup_battery_opt_extra_low_power", null),
                "backup_battery_opt_cached_apps_freezer" to prefs.getString("backup_battery_opt_cached_apps_freezer", null),
                "backup_battery_opt_adaptive_connectivity" to prefs.getString("backup_battery_opt_adaptive_connectivity", null),
                "backup_battery_opt_adaptive_wifi" to prefs.getString("backup_battery_opt_adaptive_wifi", null),
                "backup_battery_opt_adaptive_mobile" to prefs.getString("backup_battery_opt_adaptive_mobile", null),
                "backup_battery_opt_adaptive_battery" to prefs.getString("backup_battery_opt_adaptive_battery", null),
                "backup_battery_opt_adaptive_sliding_frame" to prefs.getString("backup_battery_opt_adaptive_sliding_frame", null),
                "backup_battery_opt_vivo_ltpo" to prefs.getString("backup_battery_opt_vivo_ltpo", null),
                "backup_battery_opt_adaptive_contrast" to prefs.getString("backup_battery_opt_adaptive_contrast", null),
                "backup_battery_opt_adaptive_sleep" to prefs.getString("backup_battery_opt_adaptive_sleep", null),
                "backup_battery_opt_adaptive_charging" to prefs.getString("backup_battery_opt_adaptive_charging", null),
                "backup_battery_opt_setupwizard_nps" to prefs.getString("backup_battery_opt_setupwizard_nps", null),
                "backup_battery_opt_operator_service" to prefs.getString("backup_battery_opt_operator_service", null),
                "backup_battery_opt_user_exp_plan" to prefs.getString("backup_battery_opt_user_exp_plan", null),
                "backup_battery_opt_user_exp_plan_first" to prefs.getString("backup_battery_opt_user_exp_plan_first", null),
                "backup_battery_opt_vivo_smart_recommend" to prefs.getString("backup_battery_opt_vivo_smart_recommend", null),
                "backup_battery_opt_vivo_personalized_recommend" to prefs.getString("backup_battery_opt_vivo_personalized_recommend", null),
                "backup_battery_opt_vivo_recommended" to prefs.getString("backup_battery_opt_vivo_recommended", null),
                "backup_battery_opt_pempsmstate" to prefs.getString("backup_battery_opt_pempsmstate", null),
                "backup_battery_opt_pem_monster_state" to prefs.getString("backup_battery_opt_pem_monster_state", null),
                "backup_battery_opt_power_monitor" to prefs.getString("backup_battery_opt_power_monitor", null)
            )
            
            // The map above is only a lookup table. Each backupValues[...] below returns the
            // stored string, or null when enable never ran or when the backed-up setting had no
            // value. A key spelled differently here than in the backup map also yields null, with
            // no error. Those nulls go straight to putGlobal and putSecure, so the result for such
            // a setting depends on how SettingsWriter handles a null value.
            val errors = mutableListOf<String>()
            
            // 恢复所有备份值
            SettingsWriter.putGlobal(contentResolver, "low_power", backupValues["backup_battery_opt_low_power"])?.let { errors.add(it) }
            // Each restored setting is written back to the same table it was read from. Switching
            // one of these calls between putGlobal and putSecure would write the saved value into
            // the other table, and the setting the profile changed would keep its profile value.
            SettingsWriter.putGlobal(contentResolver, "low_power_mode_opened", backupValues["backup_battery_opt_low_power_mode_opened"])?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "low_power_standby_enabled", backupValues["backup_battery_opt_low_power_standby"])?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "extra_low_power", backupValues["backup_battery_opt_extra_low_power"])?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "cached_apps_freezer", backupValues["backup_battery_opt_cached_apps_freezer"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_connectivity_enabled", backupValues["backup_battery_opt_adaptive_connectivity"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_connectivity_wifi_enabled", backupValues["backup_battery_opt_adaptive_wifi"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_connectivity_mobile_network_enabled", backupValues["backup_battery_opt_adaptive_mobile"])?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "adaptive_battery_management_enabled", backupValues["backup_battery_opt_adaptive_battery"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_sliding_frame_change", backupValues["backup_battery_opt_adaptive_sliding_frame"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_ltpo_setting", backupValues["backup_battery_opt_vivo_ltpo"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_adaptive_contrast_state", backupValues["backup_battery_opt_adaptive_contrast"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_sleep", backupValues["backup_battery_opt_adaptive_sleep"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "adaptive_charging_enabled", backupValues["backup_battery_opt_adaptive_charging"])?.let { errors.add(it) }
            SettingsWriter.putGlobal(contentResolver, "setupwizard_nps_status", backupValues["backup_battery_opt_setupwizard_nps"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "operator_service_improve_plan", backupValues["backup_battery_opt_operator_service"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "user_experience_improve_plan", backupValues["backup_battery_opt_user_exp_plan"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "user_experience_improve_plan_first_close", backupValues["backup_battery_opt_user_exp_plan_first"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_smart_recommend_service_status", backupValues["backup_battery_opt_vivo_smart_recommend"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_personalized_recommend_status", backupValues["backup_battery_opt_vivo_personalized_recommend"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "vivo_recommended_status", backupValues["backup_battery_opt_vivo_recommended"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "pempsmstate", backupValues["backup_battery_opt_pempsmstate"])?.let { errors.add(it) }
            SettingsWriter.putSecure(contentResolver, "pemMonsterState", backupValues["backup_battery_opt_pem_monster_state"])?.let { errors.add(it) }
            // The backup entries stay in preferences after restoring, so disabling twice writes
            // the same saved values again.
            SettingsWriter.putSecure(contentResolver, "powermonitor", backupValues["backup_battery_opt_power_monitor"])?.let { errors.add(it) }
            
            // This hands off results the same way as the enable branch. Only messages from the
            // write calls reach appendResults; an empty list means every write returned null.
            withContext(Dispatchers.Main) {
                appendResults(outputList, errors, context)
            }
        }
    } catch (e: Exception) {
        // e.message can be null, and the template then inserts the text null after the prefix.
        val errorMessage = "续航优化执行异常: ${e.message}"
        // The throwable is passed to Log.e along with the message, so the stack trace reaches
        // logcat under the MainActivity tag.
        Log.e("MainActivity", errorMessage, e)
        // showError receives the original exception and the built message on the main dispatcher,
        // just as results reach outputList on the normal path.
        withContext(Dispatchers.Main) {
            showError(outputList, e, context, errorMessage)
        }
    }
}
