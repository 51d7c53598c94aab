/*
 * Pushes one monitoring update into the compile screen state, taking progress from an estimated
 * count and picking status text by how many compiles still run.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

suspend fun libraryScreenAttachToExistingCompileProgress(
    packageName: String,
    estimatedApps: Int,
    totalApps: Int,
    runningCount: Int,
    compileCurrentApp: MutableState<String>,
    compileCompiledApps: MutableState<Int>,
    compileProgress: MutableState<Float>,
    compileStatusText: MutableState<String>
) {
    // An empty package name falls back to a generic in-progress label.
    compileCurrentApp.value = if (packageName.isNotEmpty()) packageName else "编译中..."
    compileCompiledApps.value = estimatedApps
    // A zero total gives 0 instead of dividing by zero; e.g. 12 of 48 gives 0.25, and nothing
    // stops an estimate above the total from exceeding 1.
    compileProgress.value = if (totalApps > 0) estimatedApps.toFloat() / totalApps else 0f
    // Any running count above zero reads as still compiling; zero switches the text to done, but
    // the running flag is not changed here.
    compileStatusText.value = if (runningCount > 0) "正在编译..." else "编译完成!"
}
