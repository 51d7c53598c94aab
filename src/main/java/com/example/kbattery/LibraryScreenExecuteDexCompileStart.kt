/*
 * Starts a compile run by storing the app total and putting that total into the starting status
 * text.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

suspend fun libraryScreenExecuteDexCompileStart(totalApps: Int, compileTotalApps: MutableState<Int>, compileStatusText: MutableState<String>) {
    compileTotalApps.value = totalApps
    compileStatusText.value = "共 $totalApps 个应用，开始编译..."
}
