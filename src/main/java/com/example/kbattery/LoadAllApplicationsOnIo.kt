/*
 * Suspends the caller, runs loadAllApplications on the IO dispatcher with every argument passed
 * through unchanged, and resumes in the caller's context when that call returns. It must be called
 * from a coroutine, and it gives back Unit, so callers see the outcome only through the state
 * holders, prefs and cache they passed in.
 */
package com.example.kbattery

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.collection.LruCache
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 在 IO 调度器上调用 loadAllApplications
suspend fun loadAllApplicationsOnIo(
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
    // withContext waits only for work started inside its own block; a coroutine launched on the
    // passed scope is not its child and may still be running after this returns.
    withContext(Dispatchers.IO) {
        loadAllApplications(
            scope,
            isLoading,
            loadingProgress,
            packageManager,
            prefs,
            iconCache,
            totalGamesCount,
            installedGames,
            importedGames,
            runningPackages
        )
    }
}
