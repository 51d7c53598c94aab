/*
 * Gives the library screen named color roles taken from a Material ColorScheme, and several roles
 * share one scheme color: primary serves both the checked switch track and the progress indicator.
 */
package com.example.kbattery

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Maps the Material color scheme to this screen's roles. Colors are read once, when the object is
 * constructed.
 */
class LibraryScreenColors(colorScheme: ColorScheme) {
    val pageBackgroundColor: Color = colorScheme.background
    val sectionTitleColor: Color = colorScheme.onBackground
    val cardContainerColor: Color = colorScheme.surfaceContainer
    /**
     * Uses the same color as switchTrackColor at half opacity, so dividers look lighter.
     */
    val dividerColor: Color = colorScheme.outlineVariant.copy(alpha = 0.5f)
    val iconTintColor: Color = colorScheme.onSurfaceVariant
    /**
     * Shares primary with progressIndicatorColor, so a change to the scheme's primary recolors
     * both together.
     */
    val checkedSwitchTrackColor: Color = colorScheme.primary
    val uncheckedSwitchThumbColor: Color = colorScheme.outline
    val progressIndicatorColor: Color = colorScheme.primary
    val switchTrackColor: Color = colorScheme.outlineVariant
}
