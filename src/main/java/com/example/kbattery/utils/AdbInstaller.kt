/*
 * Finds a system app labelled "电池" through PackageManager, then backs it up, restores it or
 * replaces it by piping generated shell scripts into an `sh` process started with Shizuku. Each
 * shell-backed method follows the same pattern: build the script text, write it to the process's
 * stdin and close that stream, read stdout (and sometimes stderr) to the end, wait for the exit
 * code and look for a marker line that the script echoes. backupBatteryApp writes one fixed file
 * under BACKUP_DIR, and getLatestBackupPath, getBackupVersionInfo and restoreBatteryApp read that
 * same file back, so a backup must exist before a restore can succeed. Failures are logged under
 * TAG and returned as null or a false Pair instead of being thrown.
 */
package com.example.kbattery.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Base64
import android.util.Log
import rikka.shizuku.Shizuku
import java.io.BufferedReader
import java.io.InputStreamReader

object AdbInstaller {
    /**
     * Shell-side directory shared by backup, lookup and restore; all three use the single file
     * name battery_original.apk inside it.
     */
    private const val BACKUP_DIR = "/data/local/tmp/kbattery_backup"
    private const val TAG = "AdbInstaller"

    /**
     * Result of findBatteryApp; apkPath is the app's sourceDir, which is the file the backup
     * script copies.
     */
    data class BatteryAppInfo(
        val packageName: String,
        val apkPath: String,
        val appName: String
    )

    /**
     * Filled from PackageManager for the installed app and from parsed shell output for an APK
     * file; versionName falls back to "未知" and versionCode to 0 when nothing usable is found.
     */
    data class AppVersionInfo(
        val versionName: String,
        val versionCode: Long
    )

    /**
     * Returns the first installed application whose label is exactly "电池" and that carries
     * FLAG_SYSTEM, or null when none matches or the query throws. A label that cannot be loaded
     * counts as empty, so it never matches.
     */
    fun findBatteryApp(context: Context): BatteryAppInfo? {
        return try {
            val packageManager = context.packageManager
            val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            
            // 精确匹配："电池"
            val batteryPackage = installedPackages.find { app ->
                val appName = try { packageManager.getApplicationLabel(app).toString() } catch (e: Exception) { "" }
                appName == "电池" && (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0
            }
            
            // The label is read a second time for the result; if that throws, the literal "电池" is
            // used, which is also the value the search matched on.
            batteryPackage?.let {
                BatteryAppInfo(
                    packageName = it.packageName,
                    apkPath = it.sourceDir,
                    appName = try { packageManager.getApplicationLabel(it).toString() } catch (e: Exception) { "电池" }
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "搜索电池应用失败: ${e.message}", e)
            null
        }
    }

    /**
     * Copies the app's APK into BACKUP_DIR through a Shizuku shell and returns the path parsed
     * from the script's marker line, or null on a non-zero exit, a missing marker or an exception.
     */
    fun backupBatteryApp(context: Context, batteryApp: BatteryAppInfo): String? {
        return try {
            val backupPath = "$BACKUP_DIR/battery_original.apk"
            
            Log.d(TAG, "开始备份电池应用: ${batteryApp.packageName}")
            Log.d(TAG, "APK路径: ${batteryApp.apkPath}")
            Log.d(TAG, "备份路径: $backupPath")
            
            // mkdir -p lets repeated backups run against an existing directory, cp replaces any
            // earlier battery_original.apk, and chmod 644 keeps the copy readable for the later pm
            // install and aapt calls.
            val backupCommand = buildString {
                append("#!/system/bin/sh\n")
                append("mkdir -p $BACKUP_DIR\n")
                append("rm -f $BACKUP_DIR/battery_original_*.apk\n")
                append("cp ${batteryApp.apkPath} $backupPath\n")
                append("chmod 644 $backupPath\n")
                append("ls -la $backupPath\n")
                append("echo 'BACKUP_SUCCESS:$backupPath'\n")
            }
            
            // Closing stdin through use ends the script input, so sh runs to the end and the
            // readText calls below can finish.
            val process = Shizuku.newProcess(arrayOf("sh"), null, null)
            process.outputStream.use { os ->
                os.write(backupCommand.toByteArray())
                os.flush()
            }
            
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val errorReader = BufferedReader(InputStreamReader(process.errorStream))
            val output = reader.use { it.readText() }
            val error = errorReader.use { it.readText() }
            val exitCode = process.waitFor()
            
            if (exitCode == 0 && output.contains("BACKUP_SUCCESS")) {
                // The path comes from the echo line, so
                // "BACKUP_SUCCESS:/data/local/tmp/kbattery_backup/battery_original.apk" yields
                // that full path as group 1. The [^\n]+ pattern stops at the end of that line.
                val successPath = Regex("BACKUP_SUCCESS:([^\n]+)").find(output)?.groupValues?.get(1)?.trim()
                if (successPath != null) {
                    Log.d(TAG, "备份成功: $successPath")
                    successPath
                } else {
                    Log.e(TAG, "备份成功但未找到路径")
                    null
                }
            } else {
                Log.e(TAG, "备份失败 - 退出码: $exitCode, 输出: $output, 错误: $error")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "备份异常: ${e.message}", e)
            null
        }
    }

    /**
     * Checks for the backup file by letting ls print its name. ls errors go to /dev/null, so a
     * missing file leaves stdout empty and the exit code non-zero, and either gives null.
     */
    fun getLatestBackupPath(): String? {
        return try {
            val findCommand = buildString {
                append("#!/system/bin/sh\n")
                append("ls $BACKUP_DIR/battery_original.apk 2>/dev/null\n")
            }
            
            val process = Shizuku.newProcess(arrayOf("sh"), null, null)
            process.outputStream.use { os ->
                os.write(findCommand.toByteArray())
                os.flush()
            }
            
            val output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }.trim()
            val exitCode = process.waitFor()
            
            // The contains check rejects any stdout that is not a path inside BACKUP_DIR.
            if (exitCode == 0 && output.isNotEmpty() && output.contains(BACKUP_DIR)) {
                Log.d(TAG, "找到备份: $output")
                output
            } else {
                Log.e(TAG, "未找到备份文件")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "查找备份异常: ${e.message}", e)
            null
        }
    }

    /**
     * Reads versionName and versionCode of an APK file from shell tools. Unparsable output gives
     * the default values, and null is returned only on an exception.
     */
    fun getApkVersionInfo(apkPath: String): AppVersionInfo? {
        return try {
            val command = buildString {
                append("#!/system/bin/sh\n")
                // 使用aapt获取准确的版本信息
                append("aapt dump badging $apkPath 2>/dev/null | grep -E \"package: name=|versionName=|versionCode=\"\n")
                // 如果aapt失败，尝试使用dumpsys
                append("if [ $? -ne 0 ]; then\n")
                append("  dumpsys package $apkPath 2>/dev/null | grep -E 'versionName|versionCode' | head -2\n")
                append("fi\n")
            }
            
            val process = Shizuku.newProcess(arrayOf("sh"), null, null)
            process.outputStream.use { os ->
                os.write(command.toByteArray())
                os.flush()
            }
            
            val output = BufferedReader(InputStreamReader(process.inputStream)).use { it.readText() }.trim()
            
            var versionName = "未知"
            var versionCode = 0L
            
            // 解析输出
            output.lines().forEach { line ->
                // aapt prints both values on one line, so each line is checked for both.
                if (line.contains("versionName")) {
                    // For an aapt line such as "package: name='p' versionCode='42'
                    // versionName='1.2'", the quoted lookup yields "1.2". The text after the first
                    // equals sign is used only when the quoted lookup comes back empty.
                    versionName = line.substringAfter("versionName='").substringBefore("'").takeIf { it.isNotEmpty() }
                        ?: line.substringAfter("=").trim()
                }
                if (line.contains("versionCode")) {
                    // The same aapt line gives 42. For an unquoted line like "versionCode=42
                    // minSdk=28", the quoted lookup returns the whole line and toLongOrNull fails.
                    // The fallback then takes "42 minSdk=28", cuts it at the first space and
                    // parses 42. Anything that cannot be parsed leaves 0, and a later matching
                    // line overwrites an earlier value.
                    versionCode = line.substringAfter("versionCode='").substringBefore("'").toLongOrNull()
                        ?: line.substringAfter("=").trim().substringBefore(" ").toLongOrNull()
                        ?: 0L
                }
            }
            
            AppVersionInfo(versionName, versionCode)
        } catch (e: Exception) {
            Log.e(TAG, "获取APK版本信息失败: ${e.message}", e)
            null
        }
    }

    /**
     * Searches like findBatteryApp but skips the FLAG_SYSTEM check, so any app labelled "电池"
     * matches. versionCode comes from longVersionCode, which the platform provides from API 28.
     */
    fun getCurrentBatteryVersion(context: Context): AppVersionInfo? {
        return try {
            val packageManager = context.packageManager
            val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
            
            // 精确匹配："电池"
            val batteryPackage = installedPackages.find { app ->
                val appName = try { packageManager.getApplicationLabel(app).toString() } catch (e: Exception) { "" }
                appName == "电池"
            }
            
            batteryPackage?.let {
                // Flags 0 ask for no extra data; a NameNotFoundException here falls into the catch
                // and gives null.
                val packageInfo = packageManager.getPackageInfo(it.packageName, 0)
                AppVersionInfo(
                    versionName = packageInfo.versionName ?: "未知",
                    versionCode = packageInfo.longVersionCode
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取当前电池版本信息失败: ${e.message}", e)
            null
        }
    }

    /**
     * Null here means that no backup file was found or that a step threw.
     */
    fun getBackupVersionInfo(): AppVersionInfo? {
        return try {
            val backupPath = getLatestBackupPath() ?: return null
            getApkVersionInfo(backupPath)
        } catch (e: Exception) {
            Log.e(TAG, "获取备份版本信息失败: ${e.message}", e)
            null
        }
    }

    /**
     * Reinstalls the backed-up APK and returns a success flag plus a message that holds the
     * script's stdout and stderr. With forceUninstall and a found package, the current app is
     * uninstalled first, and the install runs only if that uninstall exits 0. Otherwise pm install
     * -r -d replaces the app in place and allows a downgrade.
     */
    fun restoreBatteryApp(context: Context, forceUninstall: Boolean = false): Pair<Boolean, String> {
        return try {
            val backupPath = getLatestBackupPath() ?: return Pair(false, "未找到备份文件，无法恢复")
            
            Log.d(TAG, "开始恢复电池应用，备份路径: $backupPath, forceUninstall: $forceUninstall")
            
            // 动态查找当前设备上的电池应用包名
            val batteryPackageName = try {
                val packageManager = context.packageManager
                val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                
                val batteryPackage = installedPackages.find { app ->
                    val appName = try { packageManager.getApplicationLabel(app).toString() } catch (e: Exception) { "" }
                    appName == "电池"
                }
                
                batteryPackage?.packageName
            } catch (e: Exception) {
                Log.e(TAG, "查找当前电池包失败: ${e.message}", e)
                null
            }
            
            Log.d(TAG, "找到的当前电池包: $batteryPackageName")
            
            val restoreCommand = buildString {
                append("#!/system/bin/sh\n")
                append("echo '开始恢复电池应用...'\n")
                append("\n")
                
                // When no app labelled "电池" is found, forceUninstall has no effect and the replace
                // branch is used.
                if (forceUninstall && batteryPackageName != null) {
                    append("pm uninstall \"$batteryPackageName\"\n")
                    // The dollar sign is escaped so the shell, not a Kotlin template, expands it.
                    // The status goes into a variable so the failure message can still print it
                    // after the test.
                    append("UNINSTALL_RESULT=\$?\n")
                    append("if [ \$UNINSTALL_RESULT -eq 0 ]; then\n")
                    append("    echo '已卸载当前版本'\n")
                    append("    pm install -d \"$backupPath\"\n")
                    append("    INSTALL_RESULT=\$?\n")
                    append("    if [ \$INSTALL_RESULT -eq 0 ]; then\n")
                    append("        echo '安装成功'\n")
                    append("        echo 'RESTORE_SUCCESS'\n")
                    append("    else\n")
                    append("        echo \"安装失败，退出码: \$INSTALL_RESULT\"\n")
                    append("        echo 'RESTORE_FAIL'\n")
                    append("    fi\n")
                    append("else\n")
                    append("    echo \"卸载失败，退出码: \$UNINSTALL_RESULT\"\n")
                    append("    echo 'RESTORE_FAIL'\n")
                    append("fi\n")
                } else {
                    append("pm install -r -d \"$backupPath\"\n")
                    append("INSTALL_RESULT=\$?\n")
                    append("if [ \$INSTALL_RESULT -eq 0 ]; then\n")
                    append("    echo '安装成功'\n")
                    append("    echo 'RESTORE_SUCCESS'\n")
                    append("else\n")
                    append("    echo \"安装失败，退出码: \$INSTALL_RESULT\"\n")
                    append("    echo 'RESTORE_FAIL'\n")
                    append("fi\n")
                }
            }
            
            val process = Shizuku.newProcess(arrayOf("sh"), null, null)
            process.outputStream.use { os ->
                os.write(restoreCommand.toByteArray())
                os.flush()
            }
            
            val reader = BufferedReader(InputStreamReader(process.inputStream))
            val errorReader = BufferedReader(InputStreamReader(process.errorStream))
            val output = reader.use { it.readText() }
            val error = errorReader.use { it.readText() }
            val exitCode = process.waitFor()
            
            // Only non-blank streams are labelled and added, so an empty stderr adds nothing to
            // the message.
            val allOutput = buildString {
                if (output.isNotBlank()) {
                    append("标准输出:\n")
                    append(output)
                    append("\n")
                }
                if (error.isNotBlank()) {
                    append("错误输出:\n")
                    append(error)
                    append("\n")
                }
            }
            
            // The script ends with echo, so its exit code is usually 0 even when pm fails. The
            // markers therefore decide the result, and RESTORE_FAIL anywhere in the output
            // overrides a success marker.
            val isSuccess = exitCode == 0 && 
                    (output.contains("RESTORE_SUCCESS") || output.contains("安装成功")) &&
                    !output.contains("RESTORE_FAIL")
            
            val resultMessage = if (isSuccess) {
                "还原成功\n$allOutput"
            } else {
                "还原失败 (退出码: $exitCode)\n$allOutput"
            }
            
            Log.d(TAG, "恢复结果: $resultMessage")
            
            Pair(isSuccess, resultMessage)
        } catch (e: Exception) {
            val errorMessage = "恢复异常: ${e.message}"
            Log.e(TAG, errorMessage, e)
            Pair(false, errorMessage)
        }
    }

    /**
     * Installs an APK shipped as a raw resource. The bytes are Base64-encoded into the script,
     * decoded by the shell into /data/local/tmp and installed after any app labelled "电池" is
     * uninstalled. The flag is true only when the exit code is 0 and the INSTALL_SUCCESS marker is
     * present.
     */
    fun installApkViaShizuku(context: Context, rawResId: Int, apkFileName: String): Pair<Boolean, String> {
        return try {
            Log.d(TAG, "开始准备安装APK")
            
            val tempApkPath = "/data/local/tmp/$apkFileName"
            
            // 1. 读取raw资源中的APK文件为字节数组
            val apkBytes = context.resources.openRawResource(rawResId).use { it.readBytes() }
            // Integer division, so 1,536,000 bytes is logged as 1500 KB.
            Log.d(TAG, "APK大小: ${apkBytes.size / 1024} KB")
            
            // 2. 一次性构建卸载和安装的完整命令
            // 动态查找当前设备上的电池应用包名
            val batteryPackageName = try {
                val packageManager = context.packageManager
                val installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                
                val batteryPackage = installedPackages.find { app ->
                    val appName = try { packageManager.getApplicationLabel(app).toString() } catch (e: Exception) { "" }
                    appName == "电池"
                }
                
                batteryPackage?.packageName
            } catch (e: Exception) {
                Log.e(TAG, "查找当前电池包失败: ${e.message}", e)
                null
            }
            
            Log.d(TAG, "找到的当前电池包: $batteryPackageName")
            
            val fullCommand = buildString {
                append("#!/system/bin/sh\n")
                append("echo '准备安装APK'\n")
                append("\n")
                
                // 写入APK文件
                val base64Apk = Base64.encodeToString(apkBytes, Base64.NO_WRAP)
                // NO_WRAP keeps the whole payload on one line inside single quotes. The Base64
                // alphabet has no quote character, so the quoting holds. The script, and so the
                // stdin write, grows to about 4/3 of the APK size.
                append("echo '$base64Apk' | base64 -d > $tempApkPath\n")
                append("chmod 644 $tempApkPath\n")
                append("ls -la $tempApkPath\n")
                append("echo '开始安装...'\n")
                
                // 卸载当前版本
                if (batteryPackageName != null) {
                    // The uninstall status is not captured: the echo follows it and the install
                    // runs in either case.
                    append("pm uninstall $batteryPackageName\n")
                    append("echo '卸载完成'\n")
                }
                
                // 安装新APK
                append("pm install -r -d $tempApkPath\n")
                // Saved before rm overwrites $?: the marker, and the script's exit code, follow the install.
                append("INSTALL_RESULT=\$?\n")
                append("rm -f $tempApkPath\n")
                // When the install fails, this test is false, so the script's final status is 1
                // and no marker is printed.
                append("[ \$INSTALL_RESULT -eq 0 ] && echo 'INSTALL_SUCCESS'\n")
            }
            
            Log.d(TAG, "执行安装命令")
            
            // 3. 执行命令
            val installProcess = Shizuku.newProcess(arrayOf("sh"), null, null)
            installProcess.outputStream.use { os ->
                os.write(fullCommand.toByteArray())
                os.flush()
            }
            
            val output = BufferedReader(InputStreamReader(installProcess.inputStream)).use { it.readText() }
            val error = BufferedReader(InputStreamReader(installProcess.errorStream)).use { it.readText() }
            val exitCode = installProcess.waitFor()
            
            val resultMessage = if (exitCode == 0 && output.contains("INSTALL_SUCCESS")) {
                "安装成功: $output"
            } else {
                "安装失败 (退出码: $exitCode)\n输出: $output\n错误: $error"
            }
            
            Log.d(TAG, "安装结果: $resultMessage")
            
            // Recomputes the condition that chose resultMessage, so the flag and the message
            // agree.
            Pair(exitCode == 0 && output.contains("INSTALL_SUCCESS"), resultMessage)
        } catch (e: Exception) {
            val errorMessage = "安装异常: ${e.message}"
            Log.e(TAG, errorMessage, e)
            e.printStackTrace()
            Pair(false, errorMessage)
        }
    }
}
