/*
 * Wraps the changelog destination as an invokable composable, which shows ChangelogScreen for a
 * navigation entry and pops the back stack when back is pressed.
 */
package com.example.kbattery

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("UNUSED_PARAMETER")
internal class MainScreenNavChangelog(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        ChangelogScreen(
            onBackClick = { navController.popBackStack() }
        )
    }
}
