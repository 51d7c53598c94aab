/*
 * Writes one strategy's on or off value through SettingsWriter and copies any error message it
 * returns to the clipboard on the main thread.
 */
package com.example.kbattery.ui.power

import android.content.Context
import com.example.kbattery.utils.ErrorReporter
import com.example.kbattery.utils.SettingsWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PowerSavingApplyStrategyAction(
    private val enabled: Boolean,
    private val context: Context,
    private val strategy: StrategyItem
) {
    suspend fun applyStrategy() {
        val errors = mutableListOf<String>()
        if (enabled) {
            val e = SettingsWriter.putByNamespace(context.contentResolver, strategy.namespace, strategy.settingsKey, strategy.valueOn)
            if (e != null) errors.add(e)
        } else {
            // An empty valueOff is passed on as null rather than as an empty string.
            val e = SettingsWriter.putByNamespace(context.contentResolver, strategy.namespace, strategy.settingsKey, strategy.valueOff.ifEmpty { null })
            if (e != null) errors.add(e)
        }
        // withContext moves only the clipboard step onto Dispatchers.Main, whatever dispatcher the
        // caller runs on.
        if (errors.isNotEmpty()) withContext(Dispatchers.Main) {
            ErrorReporter.copyToClipboard(context, errors)
        }
    }
}
