/*
 * Builds a plain-text report with a timestamp, the device manufacturer, model and Android release,
 * then one line per error. It places the report on the clipboard and shows a long toast with the
 * error count; the single-string overload wraps its error in a one-element list and takes the same
 * path.
 */
package com.example.kbattery.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 错误报告工具
 */
object ErrorReporter {

    /**
     * 将错误信息复制到剪贴板
     */
    fun copyToClipboard(context: Context, errors: List<String>) {
        // An empty list leaves the clipboard untouched and shows no toast.
        if (errors.isEmpty()) return

        val content = buildString {
            appendLine("=== SettingsWriter 错误报告 ===")
            appendLine("时间: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())}")
            appendLine("设备: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
            appendLine()
            errors.forEach { error ->
                appendLine(error)
            }
        }

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("SettingsWriter Error", content)
        clipboard.setPrimaryClip(clip)

        // The count is the list size, so three errors show "(3条)".
        Toast.makeText(context, "错误日志已复制到剪贴板 (${errors.size}条)", Toast.LENGTH_LONG).show()
    }

    /**
     * 将单条错误信息复制到剪贴板
     */
    fun copyToClipboard(context: Context, error: String) {
        copyToClipboard(context, listOf(error))
    }
}
