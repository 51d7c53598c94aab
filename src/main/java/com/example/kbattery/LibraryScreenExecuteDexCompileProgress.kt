/*
 * Reports one compiled package: names it, stores the count, and sets a progress fraction and a
 * status line with count over total.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

suspend fun libraryScreenExecuteDexCompileProgress(
    pkg: String,
    compiled: Int,
    totalApps: Int,
    compileCurrentApp: MutableState<String>,
    compileCompiledApps: MutableState<Int>,
    compileProgress: MutableState<Float>,
    compileStatusText: MutableState<String>
) {
    compileCurrentApp.value = pkg
    compileCompiledApps.value = compiled
    // A zero total gives 0 instead of dividing; e.g. 3 of 12 gives 0.25.
    compileProgress.value = if (totalApps > 0) compiled.toFloat() / totalApps else 0f
    compileStatusText.value = "正在编译: $pkg ($compiled/$totalApps)"
}
