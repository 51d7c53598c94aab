/*
 * Fills the shared command-output dialog state with a module title and the command's output lines,
 * then opens the dialog. run writes only MutableState values and never suspends.
 */
package com.example.kbattery

import androidx.compose.runtime.MutableState
import com.example.kbattery.data.ModuleItem

/**
 * 命令输出成功协程类
 * 显示命令执行成功后的输出
 */
class CommandOutputSuccessCoroutine(
    private val checked: Boolean,
    private val module: ModuleItem,
    private val outputLines: List<String>,
    private val commandOutputTitle: MutableState<String>,
    private val commandOutputContent: MutableState<String>,
    private val showCommandOutput: MutableState<Boolean>
) {
    suspend fun run() {
        commandOutputTitle.value = if (checked) "${module.name} - 开启" else "${module.name} - 关闭"
        // Lines are joined with newlines, so ["a","b"] becomes "a\nb", and an empty list leaves
        // the content empty.
        commandOutputContent.value = outputLines.joinToString("\n")
        // This runs after both text writes so that an opened dialog never shows stale text.
        showCommandOutput.value = true
    }
}
