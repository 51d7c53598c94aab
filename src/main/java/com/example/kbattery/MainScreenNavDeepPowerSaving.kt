/*
 * Shows DeepPowerSavingScreen for its navigation destination and hands it the current Shizuku
 * activation and permission flags, plus a back action that pops the controller's stack.
 */
package com.example.kbattery

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.example.kbattery.ui.power.DeepPowerSavingScreen

@Suppress("UNUSED_PARAMETER")
internal class MainScreenNavDeepPowerSaving(
    private val navController: NavHostController,
    private val shizukuActivated: MutableState<Boolean>,
    private val shizukuPermission: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        // The flags are unwrapped here, so the screen gets plain Booleans and cannot write to the
        // shared states through these parameters. Updates reach it only by recomposition.
        DeepPowerSavingScreen(
            onBackClick = { navController.popBackStack() },
            shizukuActivated = shizukuActivated.value,
            shizukuPermission = shizukuPermission.value
        )
    }
}
