/*
 * Builds the library tab: rows that lead to other screens, switches for system-wide features, a
 * monster mode picker, DEX and system compile dialogs, and the user's module cards. Feature flags
 * live in the library_settings SharedPreferences. Each toggle updates the in-memory list that
 * drives the UI first and then the stored flag. Battery, monster and module work runs in
 * Dispatchers.IO coroutines, which switch back to the main thread for toasts and the clipboard.
 * Dialog visibility and compile progress are remembered MutableStates that are passed to helper
 * composables, which set them. A single command output dialog is shared between module commands
 * and the system compile.
 */
package com.example.kbattery

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.ui.components.ModuleCard
import com.example.kbattery.utils.ErrorReporter
import com.example.kbattery.utils.SettingsWriter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Backup keys of the system-wide monster mode; the enhancement library keeps per-game ones.
private const val MONSTER_BACKUP_PREFIX = "library_monster"

/**
 * All state is remembered per composition, so leaving and re-entering the screen reloads every
 * switch from library_settings. The three callbacks are only used by the rows of the first card.
 */
@Composable
fun LibraryScreen(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues,
    activated: Boolean,
    shizukuPermission: Boolean,
    onCreateNewModule: () -> Unit,
    onOpenEnhancement: () -> Unit,
    onOpenDeepPowerSaving: () -> Unit
) {
    val context = LocalContext.current
    // ForegroundKeepAliveService and the enhancement library read this same file.
    val prefs = remember { context.getSharedPreferences("library_settings", Context.MODE_PRIVATE) }
    val colorScheme = MaterialTheme.colorScheme
    // Rebuilt only when the theme's color scheme changes, for example when switching between light
    // and dark; the icons do not depend on it and are created once.
    val colors = remember(colorScheme) { LibraryScreenColors(colorScheme) }
    val icons = remember { CachedIcons() }
    val systemFeatures = remember {
        // The enabled values are read from prefs only once. After that, this list is what the UI
        // shows. Each item's key is used as its preference name and as its row's test tag.
        mutableStateListOf(
            FeatureItem(icons.power, "直驱供电", "充电时由充电器直接供电", prefs.getBoolean("direct_power", false), "direct_power"),
            FeatureItem(icons.speed, "全局插帧", "为所有应用开启插帧", prefs.getBoolean("global_frame_interpolation", false), "global_frame_interpolation"),
            FeatureItem(icons.batteryChargingFull, "续航优化", "开启系统的省电与自适应选项", prefs.getBoolean("battery_optimization", false), "battery_optimization"),
            FeatureItem(icons.memory, "怪兽模式", "全局性能模式", prefs.getBoolean("monster_plus", false), "monster_plus")
        )
    }
    val outputList = remember { mutableStateListOf<String>() }
    // Both a missing key and a stored null fall back to turbo, so the chip label always has a
    // mode.
    val currentMonsterMode = remember { mutableStateOf(prefs.getString("monster_mode", "turbo") ?: "turbo") }
    val monsterMenuExpanded = remember { mutableStateOf(false) }
    val animationOptimizationEnabled = remember { mutableStateOf(prefs.getBoolean("animation_optimization", false)) }
    val showCompileDialog = remember { mutableStateOf(false) }
    val showCompileProgress = remember { mutableStateOf(false) }
    val isCompileRunning = remember { mutableStateOf(false) }
    // This value is passed to LinearProgressIndicator, which expects a fraction from 0f to 1f. The
    // app counts are shown separately as compiled/total.
    val compileProgress = remember { mutableStateOf(0f) }
    val compileCompiledApps = remember { mutableStateOf(0) }
    val compileStatusText = remember { mutableStateOf("") }
    val compileTotalApps = remember { mutableStateOf(0) }
    val compileCurrentApp = remember { mutableStateOf("") }
    val showSystemCompileDialog = remember { mutableStateOf(false) }
    val compileOutputList = remember { mutableStateOf(listOf<String>()) }
    val commandOutputTitle = remember { mutableStateOf("") }
    val commandOutputContent = remember { mutableStateOf("") }
    val showCommandOutput = remember { mutableStateOf(false) }
    val modulePreferences = remember { ModulePreferences.getInstance(context) }
    // Built from the remembered colors, so every Switch on the page shares one look.
    val switchColors = SwitchDefaults.colors(
        checkedTrackColor = colors.checkedSwitchTrackColor,
        uncheckedThumbColor = colors.uncheckedSwitchThumbColor,
        uncheckedTrackColor = colors.switchTrackColor
    )
    // Keyed on Unit, so it runs once each time the screen enters composition. It hands
    // dexCompileContext the application context, which outlives this screen.
    LaunchedEffect(Unit) { dexCompileContext = context.applicationContext }

    // The list slot is replaced first so the switch moves at once, and then the preference is
    // written. apply() updates the in-memory prefs immediately, so the getBoolean checks below
    // already see the new value. For example, turning direct_power off while
    // global_frame_interpolation is on reads false || true, so the service keeps running.
    val onFeatureToggle = { index: Int, checked: Boolean ->
        val feature = systemFeatures[index]
        systemFeatures[index] = feature.copy(enabled = checked)
        prefs.edit().putBoolean(feature.key, checked).apply()
        if (feature.key == "battery_optimization") {
            // The battery optimisation branch never starts or stops the keep-alive service. Its
            // settings writes run off the main thread.
            CoroutineScope(Dispatchers.IO).launch { applyBatteryOptimizationSettings(checked, context, prefs, outputList) }
        } else if (prefs.getBoolean("direct_power", false) || prefs.getBoolean("global_frame_interpolation", false)) {
            // The service re-reads both flags every cycle, so it only has to run while one is on.
            ForegroundKeepAliveService.startService(context)
        } else {
            ForegroundKeepAliveService.stopService(context)
        }
    }

    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(contentPadding)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SectionTitle("功能入口", colors)
        Card(colors = CardDefaults.cardColors(containerColor = colors.cardContainerColor)) {
            LibraryRow(icons.extension, "打开游戏增强库", "为单个游戏开启增强", colors, Modifier.clickable(onClick = onOpenEnhancement)) {
                ArrowIconFirst(colors).Content()
            }
            HorizontalDivider(color = colors.dividerColor)
            LibraryRow(icons.batterySaver, "打开深度省电", "按策略关闭耗电的系统功能", colors, Modifier.clickable(onClick = onOpenDeepPowerSaving)) {
                ArrowIconSecond(colors).Content()
            }
            HorizontalDivider(color = colors.dividerColor)
            LibraryRow(icons.build, "创建新模块", "用脚本制作自己的模块", colors, Modifier.clickable(onClick = onCreateNewModule)) {
                Icon(icons.keyboardArrowRight, contentDescription = null, tint = colors.iconTintColor)
            }
        }

        SectionTitle("系统功能", colors)
        Card(colors = CardDefaults.cardColors(containerColor = colors.cardContainerColor)) {
            // The row index is passed to onFeatureToggle so the toggle replaces exactly this list
            // slot.
            systemFeatures.forEachIndexed { index, feature ->
                LibraryRow(feature.icon, feature.name, feature.description, colors, Modifier.testTag(feature.key)) {
                    // Monster mode has three states (off, Turbo and Plus), so it gets a menu chip
                    // instead of a switch.
                    if (feature.key == "monster_plus") {
                        // Any stored mode other than plus is labelled Turbo. While the feature is
                        // off, the stored mode is ignored.
                        val modeLabel = if (!feature.enabled) "已关闭" else if (currentMonsterMode.value == "plus") "Plus" else "Turbo"
                        MonsterModeChip(feature.enabled, monsterMenuExpanded, modeLabel, prefs, context, currentMonsterMode, systemFeatures)
                    } else {
                        Switch(checked = feature.enabled, onCheckedChange = { onFeatureToggle(index, it) }, colors = switchColors)
                    }
                }
                // The battery optimisation results sit under its own row.
                if (feature.key == "battery_optimization") {
                    // Reading outputList here redraws these lines whenever a run clears and
                    // refills the list.
                    outputList.forEach { line ->
                        Text(line, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall, color = colors.iconTintColor)
                    }
                }
                HorizontalDivider(color = colors.dividerColor)
            }
            LibraryRow(icons.animation, "动画优化", "加快系统动画", colors, Modifier.testTag("animation_optimization")) {
                // The animation switch keeps its state outside systemFeatures and receives the
                // Shizuku flags together with prefs.
                LibraryScreenSwitch(activated, shizukuPermission, context, prefs, animationOptimizationEnabled, switchColors).Content()
            }
        }

        SectionTitle("编译优化", colors)
        Card(colors = CardDefaults.cardColors(containerColor = colors.cardContainerColor)) {
            LibraryRow(icons.code, "DEX编译", "以 speed 模式编译所有已安装应用", colors, Modifier.clickable { showCompileDialog.value = true }) {
                Icon(icons.playArrow, contentDescription = null, tint = colors.iconTintColor)
            }
            HorizontalDivider(color = colors.dividerColor)
            LibraryRow(icons.tune, "系统编译", "执行系统的后台 dexopt 任务", colors, Modifier.clickable { showSystemCompileDialog.value = true }) {
                Icon(icons.playArrow, contentDescription = null, tint = colors.iconTintColor)
            }
        }

        SectionTitle("我的模块", colors)
        // An empty list shows 暂无模块 and draws no cards.
        val modules = modulePreferences.modules.value
        if (modules.isEmpty()) {
            Text("暂无模块", color = colors.iconTintColor)
        }
        modules.forEach { module ->
            ModuleCard(
                module = module,
                onToggle = { checked ->
                    // Not tied to the screen: the command and its saved state belong together.
                    CoroutineScope(Dispatchers.IO).launch {
                        runModuleCommand(checked, module, context, commandOutputTitle, commandOutputContent, showCommandOutput)
                        // Both calls run one after the other in this coroutine, so the saved
                        // toggle changes only after runModuleCommand returns.
                        ToggleModuleCoroutine(modulePreferences, module, checked).run()
                    }
                },
                onDelete = { CoroutineScope(Dispatchers.IO).launch { deleteModule(modulePreferences, module, context) } },
                onShare = { shareModule(context, module) }
            )
        }
    }

    // Confirming hands every compile state to CompileTextButton, and the progress dialog below
    // reads those same MutableStates.
    if (showCompileDialog.value) {
        AlertDialog(
            onDismissRequest = { showCompileDialog.value = false },
            title = { Text("确认DEX编译") },
            text = { Text("将以 speed 模式逐个编译已安装的应用，耗时较长。") },
            confirmButton = {
                CompileTextButton(showCompileDialog, showCompileProgress, isCompileRunning, compileProgress, compileCompiledApps, compileStatusText, compileTotalApps, compileCurrentApp)
            },
            dismissButton = { TextButton(onClick = { showCompileDialog.value = false }) { Text("取消") } }
        )
    }
    if (showCompileProgress.value) {
        AlertDialog(
            onDismissRequest = { showCompileProgress.value = false },
            title = { Text("DEX编译进度") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(compileStatusText.value)
                    Text("当前应用: ${compileCurrentApp.value}")
                    // The lambda form reads compileProgress at draw time, so progress updates
                    // redraw the bar without recomposing the rest of the dialog.
                    LinearProgressIndicator(progress = { compileProgress.value }, modifier = Modifier.fillMaxWidth(), color = colors.progressIndicatorColor)
                    // For example, 3 compiled apps out of 120 shows 3/120.
                    Text("${compileCompiledApps.value}/${compileTotalApps.value}")
                }
            },
            // Hiding does not stop the compile; pressing DEX编译 again attaches to it.
            confirmButton = { TextButton(onClick = { showCompileProgress.value = false }) { Text("隐藏") } }
        )
    }
    // The button receives compileOutputList together with the output dialog's title and visibility
    // states, and the shared output dialog below reads those states.
    if (showSystemCompileDialog.value) {
        AlertDialog(
            onDismissRequest = { showSystemCompileDialog.value = false },
            title = { Text("确认系统编译") },
            text = { Text("将执行系统的后台 dexopt 任务，耗时较长。") },
            confirmButton = { SystemCompileConfirmButton(showSystemCompileDialog, compileOutputList, commandOutputTitle, showCommandOutput, context)() },
            dismissButton = { TextButton(onClick = { showSystemCompileDialog.value = false }) { Text("取消") } }
        )
    }
    if (showCommandOutput.value) {
        // Modules fill commandOutputContent and the system compile compileOutputList; both are
        // cleared on close, so the dialog shows only the latest one.
        val closeOutput = {
            showCommandOutput.value = false
            commandOutputContent.value = ""
            compileOutputList.value = emptyList()
        }
        // The body is the module text followed by the compile lines joined with newlines. For
        // example, empty content with the list ["a", "b"] shows a and b on two lines.
        AlertDialog(
            onDismissRequest = closeOutput,
            title = { Text(commandOutputTitle.value) },
            text = {
                Text(
                    commandOutputContent.value + compileOutputList.value.joinToString("\n"),
                    modifier = Modifier.verticalScroll(rememberScrollState())
                )
            },
            confirmButton = { TextButton(onClick = closeOutput) { Text("知道了") } }
        )
    }
}

@Composable
private fun SectionTitle(text: String, colors: LibraryScreenColors) {
    Text(text, color = colors.sectionTitleColor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
}

@Composable
private fun LibraryRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    colors: LibraryScreenColors,
    modifier: Modifier,
    trailing: @Composable () -> Unit
) {
    // The caller's modifier is applied before the padding, so a clickable or test tag covers the
    // whole padded row rather than only its text.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = colors.iconTintColor)
        // weight(1f) gives the text column all the width left after the icon and the trailing
        // slot, which keeps the trailing content at the right edge.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = colors.iconTintColor)
        }
        trailing()
    }
}

/**
 * Sends the module's zip through the system share sheet, and reports any failure as a toast
 * instead of crashing.
 */
private fun shareModule(context: Context, module: ModuleItem) {
    try {
        // The authority the manifest gives the FileProvider over files/modules/.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(module.zipFilePath))
        // ACTION_SEND with EXTRA_STREAM passes the zip as a content URI. The read-grant flag lets
        // the receiving app open that URI, and createChooser shows the picker instead of a default
        // target.
        val send = Intent(Intent.ACTION_SEND)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, "分享模块"))
    } catch (e: Exception) {
        // getUriForFile throws for a file outside the provider's configured paths, and
        // startActivity can throw when nothing handles the intent; both cases end here.
        Toast.makeText(context, "分享失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}

// Shows the latest battery optimisation run: one success line, or each failed write.
internal fun appendResults(outputList: SnapshotStateList<String>, errors: List<String>, context: Context) {
    // Clearing first means only the latest run is listed. For example, two error strings are both
    // added as lines, and the toast reads 2 项设置写入失败.
    outputList.clear()
    if (errors.isEmpty()) outputList.add("设置已全部写入") else outputList.addAll(errors)
    val message = if (errors.isEmpty()) "设置已全部写入" else "${errors.size} 项设置写入失败"
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

// The caller has already logged e; message carries its text.
internal fun showError(outputList: SnapshotStateList<String>, e: Exception, context: Context, message: String) {
    // Replaces any earlier lines, so the row shows only this one failure line.
    outputList.clear()
    outputList.add(message)
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

@Composable
fun MonsterMenuContent(
    prefs: SharedPreferences,
    context: Context,
    featureEnabled: Boolean,
    currentMonsterMode: MutableState<String>,
    systemFeatures: SnapshotStateList<FeatureItem>,
    monsterMenuExpanded: MutableState<Boolean>
) {
    // A null mode means 关闭 was picked. Example: if the feature is on in Turbo and Plus is picked,
    // enabled and featureEnabled are both true, so the backup is restored first and then Plus is
    // applied. If the feature is off and Turbo is picked, only the apply step runs.
    val choose = { mode: String? ->
        monsterMenuExpanded.value = false
        val enabled = mode != null
        if (mode != null) {
            currentMonsterMode.value = mode
            prefs.edit().putString("monster_mode", mode).apply()
        }
        // Turning off what is already off would write back backups that were never taken.
        if (enabled || featureEnabled) {
            // Finds the monster_plus item and replaces it, so the chip label and the stored flag
            // change together with the settings writes.
            val index = systemFeatures.indexOfFirst { it.key == "monster_plus" }
            systemFeatures[index] = systemFeatures[index].copy(enabled = enabled)
            prefs.edit().putBoolean("monster_plus", enabled).apply()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val cr = context.contentResolver
                    // A mode change while on restores first, so the backup keeps the values from
                    // before monster mode rather than the previous mode's.
                    val restoreErrors = if (enabled && featureEnabled) applyModuleFeature(cr, prefs, MONSTER_BACKUP_PREFIX, "monster_plus", false) else emptyList()
                    // Errors from the restore pass and the apply pass are joined, then copied to
                    // the clipboard on the main thread.
                    val errors = restoreErrors + applyModuleFeature(cr, prefs, MONSTER_BACKUP_PREFIX, "monster_plus", enabled)
                    withContext(Dispatchers.Main) { ErrorReporter.copyToClipboard(context, errors) }
                } catch (e: Exception) {
                    // An exception here only becomes a toast; the list entry and the stored mode
                    // and flag keep the new choice.
                    withContext(Dispatchers.Main) { Toast.makeText(context, "怪兽模式执行失败: ${e.message}", Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }
    // Turbo and Plus both turn the feature on, so picking a mode while it is off also enables it.
    DropdownMenuItem(text = { Text("Turbo") }, onClick = { choose("turbo") })
    DropdownMenuItem(text = { Text("Plus") }, onClick = { choose("plus") })
    DropdownMenuItem(text = { Text("关闭") }, onClick = { choose(null) })
}

/**
 * Writes the same scale to all three global animation settings, then stores the choice and updates
 * the switch state. Each non-null putGlobal result is kept as an error, so three successful writes
 * leave the errors list empty. The preference and the state follow checked even when some writes
 * fail.
 */
suspend fun updateAnimationOptimization(checked: Boolean, context: Context, prefs: SharedPreferences, state: MutableState<Boolean>) {
    // 0.5 halves every system animation; 1.0 is Android's default.
    val scale = if (checked) "0.5" else "1.0"
    val errors = listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale")
        .mapNotNull { SettingsWriter.putGlobal(context.contentResolver, it, scale) }
    prefs.edit().putBoolean("animation_optimization", checked).apply()
    // The state change and the clipboard call run on the main thread, whichever dispatcher this
    // suspend function is called from.
    withContext(Dispatchers.Main) {
        state.value = checked
        ErrorReporter.copyToClipboard(context, errors)
    }
}
