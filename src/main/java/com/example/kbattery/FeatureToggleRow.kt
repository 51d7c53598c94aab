/*
 * Draws one settings row for a single feature of one imported game, with the text on the left and
 * a switch on the right. Flipping the switch starts a coroutine on the IO dispatcher. That
 * coroutine applies the feature through applyModuleFeature, shows any returned errors, updates the
 * in-memory game list on the main thread and then saves the new state in SharedPreferences.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FeatureToggleRow(
    feature: FeatureItem,
    checked: Boolean,
    game: ImportedGame,
    importedGames: MutableState<List<ImportedGame>>,
    context: Context,
    scope: CoroutineScope,
    prefs: SharedPreferences,
    colorScheme: ColorScheme
) {
    // 功能开关：名称与说明在左，开关在右
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the text column all the width the switch leaves, so long descriptions
        // wrap instead of pushing the switch out of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = feature.name,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
            Text(
                text = feature.description,
                color = if (checked) colorScheme.onSecondaryContainer.copy(alpha = 0.7f) else colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The switch only mirrors the checked argument and does not move on its own when tapped,
        // so its position changes only when the caller passes a new value.
        Switch(
            checked = checked,
            onCheckedChange = { newValue ->
                scope.launch(Dispatchers.IO) {
                    try {
                        // The backup prefix joins the package name and the feature key, so it
                        // differs for each game and feature pair: package com.foo with key boost
                        // gives backup_com.foo_boost.
                        val errors = applyModuleFeature(
                            cr = context.contentResolver,
                            prefs = prefs,
                            backupKeyPrefix = "backup_${game.packageName}_${feature.key}",
                            featureKey = feature.key,
                            enabled = newValue
                        )
                        
                        // 有错误时提示，但继续执行后续步骤
                        if (errors.isNotEmpty()) {
                            // The coroutine waits for this main-thread call to finish before it
                            // goes on.
                            withContext(Dispatchers.Main) {
                                showLaunchErrors(context, errors)
                            }
                        }
                        
                        // 更新UI状态
                        withContext(Dispatchers.Main) {
                            updateImportedGame(importedGames, game, feature, newValue)
                        }
                        // 同步持久化（按应用+功能）
                        prefs.edit().putBoolean(featurePrefKey(game.packageName, feature.key), newValue).apply()
                    } catch (e: Exception) {
                        // An exception skips every step after it: a throw inside
                        // applyModuleFeature leaves both the game list and the saved preference
                        // unchanged.
                        Log.e("MainActivity", "GameTurbo开关执行异常", e)
                        withContext(Dispatchers.Main) {
                            showToggleError(context, e)
                        }
                    }
                }
            }
        )
    }
}
