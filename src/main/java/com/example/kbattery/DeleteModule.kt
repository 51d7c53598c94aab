/*
 * Removes a module from preferences by its id and reports the outcome in a toast. It runs in a
 * coroutine and switches to the main dispatcher only to show the toast.
 */
package com.example.kbattery

import android.content.Context
import android.widget.Toast
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除模块
 */
internal suspend fun deleteModule(
    modulePreferences: ModulePreferences,
    module: ModuleItem,
    context: Context
) {
    try {
        modulePreferences.removeModule(module.id)
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "模块已删除", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // On failure, the exception message is used as the toast text.
        withContext(Dispatchers.Main) {
            Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
        }
    }
}
