/*
 * Renders the confirm button of the compile dialog and, on click, decides whether to join a
 * compile already in progress or start a new one. All eight MutableState holders are passed
 * unchanged to attachToExistingCompile or executeDexCompile, and those functions update them as
 * the compile proceeds. This button clears showCompileDialog only on the two attach paths. The
 * start path does not set it here.
 */
package com.example.kbattery

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// 缓存lambda
@Composable
fun CompileTextButton(
    showCompileDialog: MutableState<Boolean>,
    showCompileProgress: MutableState<Boolean>,
    isCompileRunning: MutableState<Boolean>,
    compileProgress: MutableState<Float>,
    compileCompiledApps: MutableState<Int>,
    compileStatusText: MutableState<String>,
    compileTotalApps: MutableState<Int>,
    compileCurrentApp: MutableState<String>
) {
    // The click lambda is remembered across recompositions and rebuilt only when the
    // showCompileDialog or showCompileProgress holder itself is replaced, not when their values
    // change.
    val onClick = remember(showCompileDialog, showCompileProgress) {
        {
            // isCompileTaskRunning() is checked before the local isCompileRunning flag. If it
            // reports a running task, the button attaches even when this screen's flag is false.
            val isGlobalRunning = isCompileTaskRunning()
            if (isGlobalRunning) {
                showCompileDialog.value = false
                attachToExistingCompile(
                    showCompileDialog = showCompileDialog,
                    showCompileProgress = showCompileProgress,
                    isCompileRunning = isCompileRunning,
                    compileProgress = compileProgress,
                    compileCompiledApps = compileCompiledApps,
                    compileStatusText = compileStatusText,
                    compileTotalApps = compileTotalApps,
                    compileCurrentApp = compileCurrentApp
                )
            } else if (isCompileRunning.value) {
                showCompileDialog.value = false
                attachToExistingCompile(
                    showCompileDialog = showCompileDialog,
                    showCompileProgress = showCompileProgress,
                    isCompileRunning = isCompileRunning,
                    compileProgress = compileProgress,
                    compileCompiledApps = compileCompiledApps,
                    compileStatusText = compileStatusText,
                    compileTotalApps = compileTotalApps,
                    compileCurrentApp = compileCurrentApp
                )
            } else {
                // This branch is reached only when both checks report no running compile, that is,
                // isCompileTaskRunning() is false and isCompileRunning.value is false.
                executeDexCompile(
                    showCompileDialog = showCompileDialog,
                    showCompileProgress = showCompileProgress,
                    isCompileRunning = isCompileRunning,
                    compileProgress = compileProgress,
                    compileCompiledApps = compileCompiledApps,
                    compileStatusText = compileStatusText,
                    compileTotalApps = compileTotalApps,
                    compileCurrentApp = compileCurrentApp
                )
            }
        }
    }
    TextButton(onClick = onClick) {
        Text("确认")
    }
}
