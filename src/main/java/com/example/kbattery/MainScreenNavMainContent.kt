/*
 * Renders the home destination by forwarding the navigation controller, the background modifier
 * and the shared screen states to MainContent. Settings, bitmap and Shizuku flags are passed as
 * their current values. The update dialog flag and message are passed as MutableState objects,
 * together with a dismiss callback, so MainContent can both read and change them.
 */
package com.example.kbattery

import android.graphics.Bitmap

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kbattery.data.BackgroundSettingsData

@Suppress("UNUSED_PARAMETER")
internal class MainScreenNavMainContent(
    private val navController: NavHostController,
    private val backgroundModifier: Modifier,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateMessage: MutableState<String>,
    private val onDismissUpdateDialog: () -> Unit,
    private val bgSettings: MutableState<BackgroundSettingsData>,
    private val backgroundBitmap: State<Bitmap?>,
    private val shizukuActivated: MutableState<Boolean>,
    private val shizukuPermission: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Because the dialog states are handed over whole, a write inside MainContent is seen by
        // every other holder of the same MutableState instances.
        MainContent(
            navController = navController,
            modifier = backgroundModifier,
            bgSettings = bgSettings.value,
            backgroundBitmap = backgroundBitmap.value,
            shizukuActivated = shizukuActivated.value,
            shizukuPermission = shizukuPermission.value,
            showUpdateDialog = showUpdateDialog,
            updateMessage = updateMessage,
            onDismissUpdateDialog = onDismissUpdateDialog
        )
    }
}
