/*
 * Renders three menu items for one game, each acting on that game's "monster_plus" feature. The
 * first two also set a shared mode, "turbo" or "plus", in both state and the "monster_mode"
 * preference, then enable the feature. The third only disables the feature and leaves the mode as
 * it was. On each click, the game list is rebuilt, the game's feature flag is saved under
 * featurePrefKey, and the menu closes.
 */
package com.example.kbattery

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Content of the per-game "monster" dropdown menu.
@Composable
internal fun ColumnScope.GameMonsterMenuContent(
    prefs: SharedPreferences,
    game: ImportedGame,
    gameMonsterEnabled: Boolean,
    gameMonsterMode: MutableState<String>,
    importedGames: MutableState<List<ImportedGame>>,
    gameMonsterMenuExpanded: MutableState<Boolean>
) {
    // Mode goes to the state and to prefs together so the UI and the stored value agree. The
    // "monster_mode" key is not per game, so the mode applies across games.
    DropdownMenuItem(
        text = { GameMonsterTurboLabel(gameMonsterEnabled, gameMonsterMode) },
        onClick = {
            gameMonsterMode.value = "turbo"
            prefs.edit().putString("monster_mode", "turbo").apply()

            val updated = importedGames.value
                .map { importedGame ->
                    if (importedGame.packageName == game.packageName) {
                        // copy keeps every other field of the matching game; assigning a new list
                        // to importedGames lets Compose observe the change.
                        importedGame.copy(
                            features = importedGame.features.map {
                                // If the game has no "monster_plus" feature, its list stays as it
                                // was, but the preference below is still written true.
                                if (it.key == "monster_plus") it.copy(enabled = true) else it
                            }
                        )
                    } else importedGame
                }
            importedGames.value = updated

            val featureKey = featurePrefKey(game.packageName, "monster_plus")
            prefs.edit().putBoolean(featureKey, true).apply()
            gameMonsterMenuExpanded.value = false
        }
    )

    // Same steps as the turbo item, with "plus" as the mode.
    DropdownMenuItem(
        text = { GameMonsterPlusLabel(gameMonsterEnabled, gameMonsterMode) },
        onClick = {
            gameMonsterMode.value = "plus"
            prefs.edit().putString("monster_mode", "plus").apply()

            val updated = importedGames.value
                .map { importedGame ->
                    if (importedGame.packageName == game.packageName) {
                        importedGame.copy(
                            features = importedGame.features.map {
                                if (it.key == "monster_plus") it.copy(enabled = true) else it
                            }
                        )
                    } else importedGame
                }
            importedGames.value = updated

            val featureKey = featurePrefKey(game.packageName, "monster_plus")
            prefs.edit().putBoolean(featureKey, true).apply()
            gameMonsterMenuExpanded.value = false
        }
    )

    // Neither gameMonsterMode nor the "monster_mode" preference changes here.
    DropdownMenuItem(
        text = { Text("Меню") },
        onClick = {
            val updated = importedGames.value
                .map { importedGame ->
                    if (importedGame.packageName == game.packageName) {
                        importedGame.copy(
                            features = importedGame.features.map {
                                // Only the feature flag is turned off; other features keep their
                                // state.
                                if (it.key == "monster_plus") it.copy(enabled = false) else it
                            }
                        )
                    } else importedGame
                }
            importedGames.value = updated

            val featureKey = featurePrefKey(game.packageName, "monster_plus")
            prefs.edit().putBoolean(featureKey, false).apply()
            gameMonsterMenuExpanded.value = false
        }
    )
}
