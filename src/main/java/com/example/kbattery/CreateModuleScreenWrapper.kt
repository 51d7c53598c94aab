/*
 * Connects CreateModuleScreen to navigation and module storage. The shared background is drawn
 * first in the Box and the form on top of it. When the form submits, a ModuleItem with a fresh
 * random id is built and passed to ModulePreferences inside a coroutine on this composable's
 * scope; success shows a toast and pops the page, and any exception keeps the page and shows the
 * exception's message.
 */
package com.example.kbattery

import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.example.kbattery.data.BackgroundSettingsData
import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences
import com.example.kbattery.ui.module.CreateModuleScreen
import java.util.UUID
import kotlinx.coroutines.launch

@Composable
fun CreateModuleScreenWrapper(
    navController: NavHostController,
    modifier: Modifier,
    bgSettings: BackgroundSettingsData,
    backgroundBitmap: Bitmap?
) {
    val context = LocalContext.current
    // The scope belongs to this composable, so leaving the screen cancels an addModule that is
    // still running.
    val scope = rememberCoroutineScope()
    Box(modifier = modifier) {
        BackgroundImage(bgSettings, backgroundBitmap)
        CreateModuleScreen(
            onBack = { navController.popBackStack() },
            onCreateModule = { name, author, description, tags, enableScript, disableScript ->
                scope.launch {
                    // addModule builds the zip and saves the list; on failure the form stays open.
                    try {
                        // A new UUID on every submit, so submitting the same fields twice gives
                        // two modules with different ids.
                        ModulePreferences.getInstance(context).addModule(
                            ModuleItem(
                                id = UUID.randomUUID().toString(),
                                name = name,
                                description = description,
                                author = author,
                                tags = tags,
                                enableCommand = enableScript,
                                disableCommand = disableScript
                            )
                        )
                        Toast.makeText(context, "模块已创建", Toast.LENGTH_SHORT).show()
                        // Reached only after addModule returned without throwing, so the page
                        // never closes on a failed save.
                        navController.popBackStack()
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }
}
