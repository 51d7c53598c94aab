/*
 * Renders the create-module destination and passes the shared background modifier, settings and
 * bitmap into CreateModuleScreenWrapper, together with the controller for any further navigation.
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
internal class MainScreenNavCreateModule(
    private val navController: NavHostController,
    private val backgroundModifier: Modifier,
    private val bgSettings: MutableState<BackgroundSettingsData>,
    private val backgroundBitmap: State<Bitmap?>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // Reading .value on both states inside this composable subscribes it to them, so changed
        // settings or a bitmap that finishes loading later will recompose the screen.
        CreateModuleScreenWrapper(
            navController = navController,
            modifier = backgroundModifier,
            bgSettings = bgSettings.value,
            backgroundBitmap = backgroundBitmap.value
        )
    }
}
