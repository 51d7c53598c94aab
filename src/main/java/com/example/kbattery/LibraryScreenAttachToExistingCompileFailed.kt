/*
 * Records a monitoring failure in the status text and clears the running flag.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState

suspend fun libraryScreenAttachToExistingCompileFailed(e: Exception, compileStatusText: MutableState<String>, isCompileRunning: MutableState<Boolean>) {
    // A null exception message appears as the text null.
    compileStatusText.value = "❌ 监控失败: ${e.message}"
    isCompileRunning.value = false
}
