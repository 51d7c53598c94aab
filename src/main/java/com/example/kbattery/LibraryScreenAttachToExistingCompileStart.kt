/*
 * Starts monitoring by storing the app total and setting a monitoring status message.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

suspend fun libraryScreenAttachToExistingCompileStart(totalApps: Int, compileTotalApps: MutableState<Int>, compileStatusText: MutableState<String>) {
    compileTotalApps.value = totalApps
    compileStatusText.value = "监控中..."
}
