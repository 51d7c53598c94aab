/*
 * Binds the enhancement library destination to EnhancementLibraryScreen and wires its back action
 * to pop the navigation controller's back stack, so the previous destination shows again.
 */
package com.example.kbattery

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("UNUSED_PARAMETER")
internal class MainScreenNavEnhancementLibrary(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        EnhancementLibraryScreen(
            onBackClick = { navController.popBackStack() }
        )
    }
}
