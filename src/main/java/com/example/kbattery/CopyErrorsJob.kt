/*
 * Copies the stored list of launch error messages to the clipboard through ErrorReporter whenever
 * run is called.
 */
package com.example.kbattery

import android.content.Context

import com.example.kbattery.utils.ErrorReporter

internal class CopyErrorsJob(private val context: Context, private val launchErrors: List<String>) {
    suspend fun run() {
        ErrorReporter.copyToClipboard(context, launchErrors)
    }
}
