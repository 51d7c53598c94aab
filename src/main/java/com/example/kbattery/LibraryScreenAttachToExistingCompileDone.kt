/*
 * Puts the compile screen's shared state into its finished form: progress full, count equal to the
 * total, and the running flag cleared.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

suspend fun libraryScreenAttachToExistingCompileDone(
    totalApps: Int,
    compileProgress: MutableState<Float>,
    compileCompiledApps: MutableState<Int>,
    compileCurrentApp: MutableState<String>,
    compileStatusText: MutableState<String>,
    isCompileRunning: MutableState<Boolean>
) {
    compileProgress.value = 1f
    // Shows every app as compiled whatever the last progress update held, e.g. totalApps 40 shows
    // 40.
    compileCompiledApps.value = totalApps
    compileCurrentApp.value = "全部完成"
    compileStatusText.value = "✅ DEX编译完成!"
    isCompileRunning.value = false
}
