/*
 * Helpers behind the game enhancement library: loading launcher apps and imported games into
 * Compose state, building each imported game's feature list from SharedPreferences, applying one
 * feature toggle and posting a notification. Loading reads package data on the caller's thread and
 * then switches to Dispatchers.Main to publish results. applyToggle runs the system writes first,
 * updates the list on Main and only then stores the switch under featurePrefKey, the same key
 * loadImportedGames reads back, so a switch survives a restart.
 */
package com.example.kbattery

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.widget.Toast
import androidx.collection.LruCache
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// 读取启动器应用与已导入的游戏，结果在主线程写入界面状态
fun loadAllApplications(
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    loadingProgress: MutableState<Float>,
    packageManager: PackageManager,
    prefs: SharedPreferences,
    iconCache: LruCache<String, Bitmap>,
    totalGamesCount: MutableState<Int>,
    installedGames: MutableState<List<InstalledGameCandidate>>,
    importedGames: MutableState<List<ImportedGame>>,
    runningPackages: MutableState<Set<String>>
) {
    // loadLauncherGames lists a package once per launcher activity.
    val distinctGames = loadLauncherGames(packageManager)
        .distinctBy { it.packageName }
        .sortedWith(APP_NAME_COMPARATOR)
    // Progress jumps straight to full once the launcher list is read; there are no intermediate
    // steps.
    loadingProgress.value = 1f
    val loaded = loadImportedGamesWithIcons(prefs, packageManager, distinctGames, iconCache)
    // All state holders are written from the main dispatcher, while the reads above run on
    // whatever thread called this function.
    scope.launch(Dispatchers.Main) {
        applyLoadedGames(distinctGames, loaded, prefs, totalGamesCount, installedGames, importedGames, runningPackages, isLoading)
    }
}

// imported_packages 中的每个包一项，功能开关按包读取
fun loadImportedGames(
    packageManager: PackageManager,
    distinctGames: List<InstalledGameCandidate>,
    prefs: SharedPreferences
): List<ImportedGame> {
    val icons = CachedIcons()
    val names = distinctGames.associate { it.packageName to it.appName }
    // The set from prefs has no order, so the result is sorted by lowercased name at the end; no
    // imported packages gives an empty list.
    return (prefs.getStringSet("imported_packages", emptySet()) ?: emptySet()).map { pkg ->
        // An uninstalled package has no apk to measure; it shows 0 rather than failing the load.
        val size = runCatching { File(packageManager.getApplicationInfo(pkg, 0).sourceDir).length() }.getOrDefault(0L)
        // The six features are rebuilt for every package; only their enabled flags come from
        // prefs, and a missing key means off.
        val features = listOf(
            FeatureItem(icons.memory, "游戏驱动", "为该游戏启用预发布图形驱动", key = "game_driver_switch"),
            FeatureItem(icons.speed, "怪兽模式", "Turbo / Plus 性能模式", key = "monster_plus"),
            FeatureItem(icons.code, "编译加速", "启动时执行后台 dex 优化", key = "compile_boot"),
            FeatureItem(icons.tune, "触控增强", "提高触控响应", key = "touch_boost"),
            FeatureItem(icons.apps, "网络加速", "开启智能网络加速", key = "game_network_boost"),
            FeatureItem(icons.visibility, "画质增强", "鹰眼画质与色彩增强", key = "visual_enhancement")
        ).map { it.copy(enabled = prefs.getBoolean(featurePrefKey(pkg, it.key), false)) }
        // A package missing from the launcher list shows its package name. Size is bytes over
        // 1048576 with one decimal, e.g. 1572864 bytes gives 1.5 MB; Locale.ROOT keeps a dot as
        // separator.
        ImportedGame(pkg, names[pkg] ?: pkg, String.format(Locale.ROOT, "%.1f MB", size / 1048576.0), features)
    }.sortedBy { it.appName.lowercase(Locale.ROOT) }
}

/**
 * Example: package com.game with key touch_boost gives feature_com.game_touch_boost; neither part
 * is escaped.
 */
fun featurePrefKey(packageName: String, featureKey: String) = "feature_${packageName}_$featureKey"

// 与 FeatureToggleRow 的开关相同：写入或还原设置，报告错误，再更新列表并保存开关
suspend fun applyToggle(
    game: ImportedGame,
    feature: FeatureItem,
    context: Context,
    prefs: SharedPreferences,
    enabled: Boolean,
    importedGames: MutableState<List<ImportedGame>>
) {
    try {
        // The backup prefix is per game and per feature, so two games enabling the same feature
        // keep separate backups of the same system settings.
        val errors = applyModuleFeature(context.contentResolver, prefs, "backup_${game.packageName}_${feature.key}", feature.key, enabled)
        withContext(Dispatchers.Main) {
            // Errors are reported, but the switch still follows the user's choice.
            if (errors.isNotEmpty()) showLaunchErrors(context, errors)
            updateImportedGame(importedGames, game, feature, enabled)
        }
        // Stored last: if applyModuleFeature throws, the catch skips both the list update and this
        // write, so the stored switch keeps its old value.
        prefs.edit().putBoolean(featurePrefKey(game.packageName, feature.key), enabled).apply()
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showToggleError(context, e) }
    }
}

// A new list, so the state holder sees a changed value.
fun updateImportedGame(
    importedGames: MutableState<List<ImportedGame>>,
    game: ImportedGame,
    feature: FeatureItem,
    enabled: Boolean
) {
    // Only the matching game and feature are replaced; every other game and feature keeps its same
    // instance.
    importedGames.value = importedGames.value.map { g ->
        if (g.packageName != game.packageName) g
        else g.copy(features = g.features.map { if (it.key == feature.key) it.copy(enabled = enabled) else it })
    }
}

suspend fun showLaunchErrors(context: Context, errors: List<String>) = CopyErrorsJob(context, errors).run()

fun showToggleError(context: Context, e: Exception) {
    Toast.makeText(context, "操作失败: ${e.message}", Toast.LENGTH_SHORT).show()
}

fun showEnhancementNotification(context: Context, title: String, message: String) {
    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating an existing channel again changes nothing.
    manager.createNotificationChannel(NotificationChannel("enhancement_channel", "游戏增强", NotificationManager.IMPORTANCE_DEFAULT))
    // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
    // that opens MainActivity.
    val intent = PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = Notification.Builder(context, "enhancement_channel")
        .setContentTitle(title)
        .setContentText(message)
        .setSmallIcon(R.drawable.ic_app_logo)
        .setContentIntent(intent)
        .setAutoCancel(true)
        .build()
    // The fixed id means a new enhancement notification replaces the previous one instead of
    // stacking.
    manager.notify(2001, notification)
}
