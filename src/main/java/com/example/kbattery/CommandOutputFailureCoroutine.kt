/*
 * Fills the shared command-output dialog state with a failure title and the exception message,
 * then raises the flag that shows the dialog.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState
import com.example.kbattery.data.ModuleItem

/**
 * 命令输出失败协程类
 * 显示命令执行失败时的错误信息
 */
class CommandOutputFailureCoroutine(
    private val checked: Boolean,
    private val module: ModuleItem,
    private val e: Exception,
    private val commandOutputTitle: MutableState<String>,
    private val commandOutputContent: MutableState<String>,
    private val showCommandOutput: MutableState<Boolean>
) {
    suspend fun run() {
        // checked selects the wording: true marks a failed enable attempt, false a failed disable
        // attempt.
        commandOutputTitle.value = if (checked) "${module.name} - 开启执行失败" else "${module.name} - 关闭执行失败"
        // An exception with no message puts the text "null" into the template.
        commandOutputContent.value = "错误信息：${e.message}"
        // The flag is set last, so the dialog appears with its title and content already filled
        // in.
        showCommandOutput.value = true
    }
}
