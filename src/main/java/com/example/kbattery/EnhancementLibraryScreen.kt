/*
 * Composes the game enhancement library. All list state lives in remembered MutableState holders
 * created here and passed down by reference; a LaunchedEffect fills them once on entry, and a
 * progress bar stands in for the import button until isLoading turns false. Imported games are
 * stored as the string set imported_packages in the library_settings prefs: the import dialog adds
 * to it and reloads the list, and the delete dialog removes from it and filters the list. Each
 * card delegates its body to ExpandedGameCard and adds a monster mode chip with its menu below it.
 */
package com.example.kbattery

import android.content.Context
import android.graphics.Bitmap
import androidx.collection.LruCache
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 游戏增强库：导入游戏，按游戏开关增强功能并启动
@Composable
fun EnhancementLibraryScreen(onBackClick: () -> Unit) {
    val context = LocalContext.current
    val packageManager = context.packageManager
    // Every key this screen and its helpers use, imported_packages, monster_mode, the feature_
    // switches and the backup_ values, lives in this one file.
    val prefs = remember { context.getSharedPreferences("library_settings", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val colorScheme = MaterialTheme.colorScheme
    val isLoading = remember { mutableStateOf(true) }
    val loadingProgress = remember { mutableStateOf(0f) }
    // Holds at most 100 icons, counted by entry; older entries are evicted first.
    val iconCache = remember { LruCache<String, Bitmap>(100) }
    val totalGamesCount = remember { mutableStateOf(0) }
    val installedGames = remember { mutableStateOf(emptyList<InstalledGameCandidate>()) }
    val importedGames = remember { mutableStateOf(emptyList<ImportedGame>()) }
    val runningPackages = remember { mutableStateOf(emptySet<String>()) }
    // Stores one package name, so at most one card is expanded at a time; null means all are
    // collapsed.
    val expandedGamePackage = remember { mutableStateOf<String?>(null) }
    // "monster_mode" is one key shared by every game, so one holder serves every chip.
    val gameMonsterMode = remember { mutableStateOf(prefs.getString("monster_mode", "turbo") ?: "turbo") }
    val showImportDialog = remember { mutableStateOf(false) }

    // The Unit key runs the load once when the screen enters composition, not on recomposition.
    LaunchedEffect(Unit) {
        loadAllApplicationsOnIo(
            scope, isLoading, loadingProgress, packageManager, prefs, iconCache,
            totalGamesCount, installedGames, importedGames, runningPackages
        )
    }

    Scaffold(
        topBar = { BackTopBar("游戏增强库", onBackClick) }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                if (isLoading.value) {
                    // The lambda form reads loadingProgress when the bar draws, so a progress
                    // change does not recompose this item.
                    LinearProgressIndicator(progress = { loadingProgress.value }, modifier = Modifier.fillMaxWidth())
                } else {
                    Button(onClick = { showImportDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
                        // Shown only after loading ends, so the count is the one the finished load
                        // published.
                        Text("导入游戏（共 ${totalGamesCount.value} 个应用）")
                    }
                }
            }
            // Keyed by package name, so each card's remembered delete flag, icon and menu state
            // stay with their game when the list is filtered or re-sorted.
            items(importedGames.value, key = { it.packageName }) { game ->
                val showDeleteDialog = remember { mutableStateOf(false) }
                // The cache is read only when the card first enters composition; later icon
                // changes reach the card only by writing to iconState, which ExpandedGameCard
                // receives.
                val iconState = remember { mutableStateOf(iconCache.get(game.packageName)) }
                val monsterMenuExpanded = remember { mutableStateOf(false) }
                // The chip combines this game's own monster_plus flag with the mode shared by all
                // games, e.g. enabled with mode plus shows Plus.
                val monsterEnabled = game.features.any { it.key == "monster_plus" && it.enabled }
                Card(modifier = Modifier.fillMaxWidth()) {
                    // with(...) makes the card object the receiver so Content() is its composable;
                    // the expanded and running flags are computed here on each recomposition.
                    with(
                        ExpandedGameCard(
                            expandedGamePackage.value == game.packageName, game, expandedGamePackage,
                            game.packageName in runningPackages.value, colorScheme, iconState, showDeleteDialog,
                            scope, prefs, packageManager, context, importedGames, runningPackages
                        )
                    ) { Content() }
                    // The menu shares the chip's Box so it opens anchored to the chip.
                    Box(modifier = Modifier.padding(start = 16.dp, bottom = 12.dp)) {
                        AssistChip(
                            onClick = { monsterMenuExpanded.value = true },
                            label = {
                                Text(
                                    "怪兽模式：" + when {
                                        // The off case is checked first, so a stored plus mode
                                        // never shows while this game's feature is off.
                                        !monsterEnabled -> "已关闭"
                                        gameMonsterMode.value == "plus" -> "Plus"
                                        else -> "Turbo"
                                    }
                                )
                            }
                        )
                        DropdownMenu(
                            expanded = monsterMenuExpanded.value,
                            onDismissRequest = { monsterMenuExpanded.value = false }
                        ) {
                            // Gets the shared mode holder and the menu flag, so a choice can
                            // change the chip and close the menu.
                            GameMonsterMenuContent(prefs, game, monsterEnabled, gameMonsterMode, importedGames, monsterMenuExpanded)
                        }
                    }
                }
                // Deleting removes the package from imported_packages and from the list, but its
                // feature_ switches and backups stay in prefs, so importing it again shows the old
                // switch states.
                if (showDeleteDialog.value) {
                    AlertDialog(
                        onDismissRequest = { showDeleteDialog.value = false },
                        title = { Text("删除游戏") },
                        text = { Text("确定从增强库中移除 ${game.appName}？") },
                        confirmButton = {
                            TextButton(onClick = {
                                showDeleteDialog.value = false
                                val pkgs = prefs.getStringSet("imported_packages", emptySet()) ?: emptySet()
                                prefs.edit().putStringSet("imported_packages", pkgs - game.packageName).apply()
                                importedGames.value = importedGames.value.filter { it.packageName != game.packageName }
                            }) { Text("删除") }
                        },
                        dismissButton = { TextButton(onClick = { showDeleteDialog.value = false }) { Text("取消") } }
                    )
                }
            }
        }
    }

    if (showImportDialog.value) {
        // Packages already imported, as a set for the membership test below.
        val imported = importedGames.value.map { it.packageName }.toSet()
        AlertDialog(
            onDismissRequest = { showImportDialog.value = false },
            title = { Text("导入游戏") },
            text = {
                // Stays open so several games can be imported in a row; an imported one leaves the list.
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    // Filtered on every recomposition, so once a tap reloads importedGames the
                    // tapped game drops out of this list.
                    items(installedGames.value.filter { it.packageName !in imported }, key = { it.packageName }) { app ->
                        Text(
                            app.appName,
                            modifier = Modifier.fillMaxWidth().clickable {
                                val pkgs = prefs.getStringSet("imported_packages", emptySet()) ?: emptySet()
                                // The plus operator builds a new set, leaving the one returned by
                                // getStringSet unmodified, as SharedPreferences requires.
                                prefs.edit().putStringSet("imported_packages", pkgs + app.packageName).apply()
                                // Replaces the whole list with a fresh load rather than appending
                                // one game; this runs on the main thread inside the click.
                                importedGames.value = loadImportedGamesWithIcons(prefs, packageManager, installedGames.value, iconCache)
                            }.padding(vertical = 12.dp)
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showImportDialog.value = false }) { Text("完成") } }
        )
    }
}

/**
 * Turbo is marked for every mode other than plus, matching the chip label; neither label is marked
 * while the feature is off.
 */
@Composable
internal fun GameMonsterTurboLabel(enabled: Boolean, mode: MutableState<String>) =
    MonsterModeLabel("Turbo", enabled && mode.value != "plus")

/**
 * Marked only for the exact value plus.
 */
@Composable
internal fun GameMonsterPlusLabel(enabled: Boolean, mode: MutableState<String>) =
    MonsterModeLabel("Plus", enabled && mode.value == "plus")

// The current choice is bold with a check mark.
@Composable
private fun MonsterModeLabel(text: String, selected: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, fontWeight = if (selected) FontWeight.Bold else null)
        if (selected) {
            Icon(Icons.Default.Check, contentDescription = "当前模式", modifier = Modifier.padding(start = 8.dp).size(16.dp))
        }
    }
}
