package com.example.kbattery.utils

import android.content.ContentResolver
import android.provider.Settings
import android.util.Log

/**
 * SettingsWriter - 按 namespace 将 key/value 写入对应的 Android 设置数据库。
 *
 * 支持 system / secure / global 三个命名空间。
 * 所有写入操作经过异常捕获并记录日志，
 * 防止单条失败中断整个批量应用流程。
 *
 * 功能：
 * - safeGetXxx: 读取失败时返回 null 而不抛异常
 * - parseAndExecuteSettingsCommands: 拦截解析 `settings put` 语句，转为原生 API 调用
 */
object SettingsWriter {

    private const val TAG = "SettingsWriter"

    // ═══════════════════════════════════════════════════════
    // 写入
    // ═══════════════════════════════════════════════════════

    /** 写入 Settings.Secure，返回错误信息（null 表示成功，非 null 表示失败） */
    fun putSecure(contentResolver: ContentResolver, key: String, value: String?): String? {
        return try {
            if (Settings.Secure.putString(contentResolver, key, value)) {
                null // 成功
            } else {
                "写入 secure 失败: key=$key (returned false)"
            }
        } catch (e: SecurityException) {
            // Only secure writes report a missing permission separately. System and global
            // failures land in the generic branch.
            val msg = "WRITE_SECURE_SETTINGS 权限不足: key=$key"
            Log.w(TAG, msg)
            msg
        } catch (e: Exception) {
            val msg = "写入 secure 失败: key=$key, error=${e.message}"
            Log.e(TAG, "Failed to write secure: $key", e)
            msg
        }
    }

    /** 写入 Settings.System，返回错误信息 */
    fun putSystem(contentResolver: ContentResolver, key: String, value: String?): String? {
        return try {
            if (Settings.System.putString(contentResolver, key, value)) {
                null
            } else {
                "写入 system 失败: key=$key (returned false)"
            }
        } catch (e: Exception) {
            val msg = "写入 system 失败: key=$key, error=${e.message}"
            Log.e(TAG, "Failed to write system: $key", e)
            msg
        }
    }

    /** 写入 Settings.Global，返回错误信息 */
    fun putGlobal(contentResolver: ContentResolver, key: String, value: String?): String? {
        return try {
            if (Settings.Global.putString(contentResolver, key, value)) {
                null
            } else {
                "写入 global 失败: key=$key (returned false)"
            }
        } catch (e: Exception) {
            val msg = "写入 global 失败: key=$key, error=${e.message}"
            Log.e(TAG, "Failed to write global: $key", e)
            msg
        }
    }

    /** 按指定 namespace 写入，返回错误信息 */
    fun putByNamespace(contentResolver: ContentResolver, namespace: String, key: String, value: String?): String? {
        // An unknown namespace yields an error message instead of throwing. The script parser
        // never reaches this branch because its pattern allows only the three names.
        return when (namespace.lowercase()) {
            "system" -> putSystem(contentResolver, key, value)
            "secure" -> putSecure(contentResolver, key, value)
            "global" -> putGlobal(contentResolver, key, value)
            else -> {
                val msg = "未知命名空间: $namespace"
                Log.w(TAG, msg)
                msg
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // 安全读取（读取失败时返回 null，不抛异常）
    // ═══════════════════════════════════════════════════════

    fun safeGetGlobal(contentResolver: ContentResolver, key: String): String? {
        // A read failure returns null, the same as an unset key, so callers cannot tell the two
        // apart.
        return try {
            Settings.Global.getString(contentResolver, key)
        } catch (e: SecurityException) {
            Log.w(TAG, "读取 global 受限: key=$key, ${e.message}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "读取 global 失败: key=$key, ${e.message}")
            null
        }
    }

    fun safeGetSecure(contentResolver: ContentResolver, key: String): String? {
        return try {
            Settings.Secure.getString(contentResolver, key)
        } catch (e: SecurityException) {
            Log.w(TAG, "读取 secure 受限: key=$key, ${e.message}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "读取 secure 失败: key=$key, ${e.message}")
            null
        }
    }

    fun safeGetSystem(contentResolver: ContentResolver, key: String): String? {
        return try {
            Settings.System.getString(contentResolver, key)
        } catch (e: SecurityException) {
            Log.w(TAG, "读取 system 受限: key=$key, ${e.message}")
            null
        } catch (e: Exception) {
            Log.w(TAG, "读取 system 失败: key=$key, ${e.message}")
            null
        }
    }

    // ═══════════════════════════════════════════════════════
    // 拦截解析：settings put <namespace> <key> <value>
    //   在脚本中识别此语句，提取参数后直接通过原生 API 写入
    // ═══════════════════════════════════════════════════════

    /**
     * 从 shell 脚本中拦截并解析 settings put 语句。
     * 检测到的顶层 settings put 语句（key 与 value 为普通词）会直接执行写入并从脚本中移除，
     * 写入错误收集到返回结果中。其余脚本行原样保留，由调用方继续处理。
     *
     * 示例：
     *   "settings put global auto_sync 0" → 写入 global/auto_sync = 0
     */
    fun parseAndExecuteSettingsCommands(
        cr: ContentResolver,
        script: String
    ): ScriptParseResult {
        // 匹配模式：settings put (system|secure|global) key value，key 与 value 各为一个普通词
        val regex = Regex(
            """^settings\s+put\s+(system|secure|global)\s+([\w.,:/@%+=-]+)\s+([\w.,:/@%+=-]+)$""",
            RegexOption.IGNORE_CASE
        )
        val lines = script.lines()
        val processedLines = mutableListOf<String>()
        val errors = mutableListOf<String>()
        // if/for/while/until/case blocks and { } bodies open at this line. A settings put inside
        // one runs only when the shell reaches it, so it stays in the script.
        var depth = 0
        // Splits a kept line into its commands at ; && || and |.
        val commandSeparator = Regex("""\s*(;|&&|\|\|?)\s*""")

        for (line in lines) {
            val trimmed = line.trim()
            // Blank and # lines pass through untouched, so a commented-out settings put is never
            // executed.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                processedLines.add(line)
                continue
            }

            // The pattern is matched against the trimmed line. A quoted value, more words, or
            // shell text after the value, such as `; echo ok`, leave the line to the shell.
            val match = if (depth == 0) regex.find(trimmed) else null
            if (match != null) {
                // IGNORE_CASE lets "GLOBAL" match, so the namespace is lowercased before dispatch.
                val ns = match.groupValues[1].lowercase()
                val key = match.groupValues[2]
                val value = match.groupValues[3]

                // A failed write still removes the line from the script, so the shell never
                // retries it. Only the error message is kept.
                val error = putByNamespace(cr, ns, key, value)
                if (error != null) {
                    errors.add(error)
                }
                // settings put 语句不保留到 shell 脚本中
            } else {
                // The untrimmed line is kept so indentation in the remaining script survives.
                processedLines.add(line)
                for (command in trimmed.split(commandSeparator)) {
                    when (command.substringBefore(' ')) {
                        "if", "for", "while", "until", "case" -> depth++
                        "fi", "done", "esac", "}" -> depth--
                    }
                    if (command.endsWith("{")) depth++
                }
            }
        }

        // lines() also splits on \r\n, so the returned script always uses \n line endings.
        return ScriptParseResult(
            shellScript = processedLines.joinToString("\n"),
            settingsErrors = errors
        )
    }

    /**
     * 脚本解析结果：
     * @param shellScript 去除 settings put 后的纯 shell 脚本
     * @param settingsErrors settings put 写入过程中的错误列表
     */
    data class ScriptParseResult(
        val shellScript: String,
        val settingsErrors: List<String>
    )
}
