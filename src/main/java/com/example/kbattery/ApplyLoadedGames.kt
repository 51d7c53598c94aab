/*
 * Copies freshly loaded game lists and the saved running packages into Compose state holders, then
 * clears the loading flag.
 */
package com.example.kbattery

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

// 将读取到的数据应用到 UI 状态
fun applyLoadedGames(
    distinctGames: List<InstalledGameCandidate>,
    loadedImportedGames: List<ImportedGame>,
    prefs: SharedPreferences,
    totalGamesCount: MutableState<Int>,
    installedGames: MutableState<List<InstalledGameCandidate>>,
    importedGames: MutableState<List<ImportedGame>>,
    runningPackages: MutableState<Set<String>>,
    isLoading: MutableState<Boolean>
) {
    totalGamesCount.value = distinctGames.size
    installedGames.value = distinctGames
    importedGames.value = loadedImportedGames
    // A null set read from prefs falls back to an empty set.
    runningPackages.value = prefs.getStringSet("running_packages", emptySet()) ?: emptySet()
    // Cleared last, after every other holder already has the new data.
    isLoading.value = false
}
