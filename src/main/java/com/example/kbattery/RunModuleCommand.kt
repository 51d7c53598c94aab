/*
 * Runs a module's enable or disable command. Settings entries are applied through SettingsWriter,
 * the remaining shell script is piped to sh started through Shizuku, and every message is
 * collected in outputLines in order. The lines are then handed to the success handler on the main
 * dispatcher. Exceptions raised outside the shell step go to the failure handler instead.
 */
package com.example.kbattery

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.utils.SettingsWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

/**
 * 执行模块命令
 */
internal suspend fun runModuleCommand(
    checked: Boolean,
    module: ModuleItem,
    context: Context,
    commandOutputTitle: MutableState<String>,
    commandOutputContent: MutableState<String>,
    showCommandOutput: MutableState<Boolean>
) {
    try {
        val outputLines = mutableListOf<String>()
        val commandStr = if (checked) module.enableCommand else module.disableCommand

        val allCommands = SettingsWriter.parseAndExecuteSettingsCommands(context.contentResolver, commandStr)

        if (allCommands.settingsErrors.isNotEmpty()) {
            outputLines.addAll(allCommands.settingsErrors)
        }

        val fullScript = allCommands.shellScript.trim()

        if (fullScript.isNotEmpty()) {
            outputLines.add("执行shell命令...")

            try {
                val process = Shizuku.newProcess(arrayOf("sh"), null, null)
                // Closing the stream after writing ends sh's input, so the shell exits after
                // running the script. The trailing newline terminates the last command.
                process.outputStream.use { os ->
                    val script = "$fullScript\n"
                    os.write(script.toByteArray())
                    os.flush()
                }

                // Standard output is read to the end before standard error, and waitFor is called
                // only after both reads finish.
                val result = process.inputStream.bufferedReader().use { it.readText() }
                val error = process.errorStream.bufferedReader().use { it.readText() }
                val exitCode = process.waitFor()

                if (result.isNotBlank()) {
                    outputLines.add(result)
                }
                if (error.isNotBlank()) {
                    outputLines.add(error)
                }
                // A nonzero exit code adds a failure line. A zero exit adds a success line only
                // when stdout was blank; for example, exit 0 with output "ok" adds just "ok".
                if (exitCode != 0) {
                    outputLines.add("shell命令执行失败，退出码: $exitCode")
                } else if (result.isBlank()) {
                    outputLines.add("shell命令执行成功")
                }
            } catch (e: Exception) {
                // Shell exceptions are kept as output lines, so the success handler still runs.
                outputLines.add("shell执行异常: ${e.message}")
            }
        } else {
            outputLines.add("命令执行成功")
        }

        withContext(Dispatchers.Main) {
            CommandOutputSuccessCoroutine(
                checked,
                module,
                outputLines,
                commandOutputTitle,
                commandOutputContent,
                showCommandOutput
            ).run()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            CommandOutputFailureCoroutine(checked, module, e, commandOutputTitle, commandOutputContent, showCommandOutput).run()
        }
    }
}
