/*
 * Runs shell commands through Shizuku to force-compile every installed package and to start the
 * system's background dexopt job, and reports progress into Compose states. executeDexCompile
 * starts a job in a process-wide scope and writes its progress both to the caller's states and to
 * volatile globals. attachToExistingCompile polls those globals every 300 ms, so a newly opened
 * dialog can follow a compile that is already running. dexCompileContext must be set before
 * executeDexCompile runs, or the lateinit read throws inside the job and is reported as a failure.
 * Every UI update switches to the main dispatcher first.
 */
package com.example.kbattery

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import rikka.shizuku.Shizuku

// The compiles live in this scope, not in the dialog's composition, so closing the dialog or
// leaving the tab does not stop them, and a later press attaches to the running DEX compile.
private val compileScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
/**
 * Holds the latest DEX compile job; isCompileTaskRunning and the polling loop in
 * attachToExistingCompile read its state.
 */
@Volatile private var compileJob: Job? = null
// What the running DEX compile has reached, for attachToExistingCompile to follow.
@Volatile private var compileTotal = 0
@Volatile private var compileDone = 0
@Volatile private var compileCurrent = ""
@Volatile private var compileError: Exception? = null

// CompileTextButton hands executeDexCompile only its dialog states, so LibraryScreen leaves the
// application context here for listing the installed packages.
internal lateinit var dexCompileContext: Context

/**
 * A null, finished or failed job all give false, because only an active job counts as running.
 */
fun isCompileTaskRunning(): Boolean = compileJob?.isActive == true

// Same pattern as runModuleCommand: the command goes to sh's stdin, which is closed so sh exits.
// stderr joins stdout so a failure shows why. Returns the exit code and the output.
internal fun runShizukuCommand(command: String): Pair<Int, String> {
    val process = Shizuku.newProcess(arrayOf("sh"), null, null)
    // Closing stdin through use lets sh exit after this single line, and the appended 2>&1 makes
    // error text part of the output.
    process.outputStream.use { it.write("$command 2>&1\n".toByteArray()) }
    // The whole output is read before waitFor, so the call blocks until sh closes stdout and has
    // to run off the main thread.
    val output = process.inputStream.bufferedReader().use { it.readText() }
    // A command that fails still returns normally, with a non-zero code and its error text; only
    // exceptions from Shizuku itself reach the caller.
    return process.waitFor() to output
}

fun executeDexCompile(
    showCompileDialog: MutableState<Boolean>,
    showCompileProgress: MutableState<Boolean>,
    isCompileRunning: MutableState<Boolean>,
    compileProgress: MutableState<Float>,
    compileCompiledApps: MutableState<Int>,
    compileStatusText: MutableState<String>,
    compileTotalApps: MutableState<Int>,
    compileCurrentApp: MutableState<String>
) {
    showCompileDialog.value = false
    showCompileProgress.value = true
    isCompileRunning.value = true
    compileProgress.value = 0f
    compileCompiledApps.value = 0
    compileCurrentApp.value = ""
    // The shared trackers are reset before the launch, so an attach that starts right away sees
    // zero progress and no error from a previous run.
    compileTotal = 0
    compileDone = 0
    compileCurrent = ""
    compileError = null
    compileJob = compileScope.launch {
        try {
            // The package list is fixed when the run starts, so a package installed during the run
            // is not compiled.
            val packages = dexCompileContext.packageManager.getInstalledPackages(0).map { it.packageName }
            compileTotal = packages.size
            withContext(Dispatchers.Main) { libraryScreenExecuteDexCompileStart(packages.size, compileTotalApps, compileStatusText) }
            packages.forEachIndexed { index, pkg ->
                compileCurrent = pkg
                // A package that fails to compile is passed over; only a failing Shizuku ends the run.
                runShizukuCommand("cmd package compile -m speed -f $pkg")
                // Counts finished packages: with 40 packages, after the third one compileDone is
                // 3, so an attached dialog shows 3 of 40.
                compileDone = index + 1
                withContext(Dispatchers.Main) {
                    libraryScreenExecuteDexCompileProgress(pkg, index + 1, packages.size, compileCurrentApp, compileCompiledApps, compileProgress, compileStatusText)
                }
            }
            withContext(Dispatchers.Main) {
                libraryScreenAttachToExistingCompileDone(packages.size, compileProgress, compileCompiledApps, compileCurrentApp, compileStatusText, isCompileRunning)
            }
        } catch (e: Exception) {
            // The error is stored before the UI update, so a polling attach sees it as soon as the
            // job is no longer active.
            compileError = e
            withContext(Dispatchers.Main) { libraryScreenAttachToExistingCompileFailed(e, compileStatusText, isCompileRunning) }
        }
    }
}

fun attachToExistingCompile(
    showCompileDialog: MutableState<Boolean>,
    showCompileProgress: MutableState<Boolean>,
    isCompileRunning: MutableState<Boolean>,
    compileProgress: MutableState<Float>,
    compileCompiledApps: MutableState<Int>,
    compileStatusText: MutableState<String>,
    compileTotalApps: MutableState<Int>,
    compileCurrentApp: MutableState<String>
) {
    showCompileDialog.value = false
    showCompileProgress.value = true
    isCompileRunning.value = true
    compileScope.launch {
        try {
            withContext(Dispatchers.Main) { libraryScreenAttachToExistingCompileStart(compileTotal, compileTotalApps, compileStatusText) }
            // If the job has already ended, the loop body never runs and the outcome is reported
            // at once.
            while (isCompileTaskRunning()) {
                withContext(Dispatchers.Main) {
                    // The total may only be known after the attach began.
                    compileTotalApps.value = compileTotal
                    libraryScreenAttachToExistingCompileProgress(compileCurrent, compileDone, compileTotal, 1, compileCurrentApp, compileCompiledApps, compileProgress, compileStatusText)
                }
                delay(300)
            }
            // Rethrowing the stored error sends a failed run to the same failure handler as the
            // catch below.
            compileError?.let { throw it }
            withContext(Dispatchers.Main) {
                libraryScreenAttachToExistingCompileDone(compileTotal, compileProgress, compileCompiledApps, compileCurrentApp, compileStatusText, isCompileRunning)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { libraryScreenAttachToExistingCompileFailed(e, compileStatusText, isCompileRunning) }
        }
    }
}

fun libraryScreenExecuteSystemCompile(
    compileOutputList: MutableState<List<String>>,
    commandOutputTitle: MutableState<String>,
    showCommandOutput: MutableState<Boolean>,
    onResult: (Boolean, String) -> Unit
) {
    compileScope.launch {
        // success is true only for exit code 0, and blank lines are dropped; an exception becomes
        // one message line with success false.
        val (success, lines) = try {
            val (exitCode, output) = runShizukuCommand("cmd package bg-dexopt-job")
            (exitCode == 0) to output.lines().filter { it.isNotBlank() }
        } catch (e: Exception) {
            false to listOf("执行异常: ${e.message}")
        }
        withContext(Dispatchers.Main) {
            compileOutputList.value = lines
            commandOutputTitle.value = if (success) "系统编译完成" else "系统编译失败"
            showCommandOutput.value = true
            // onResult receives the title that was just set, so the caller sees the same text that
            // the output view shows.
            onResult(success, commandOutputTitle.value)
        }
    }
}
