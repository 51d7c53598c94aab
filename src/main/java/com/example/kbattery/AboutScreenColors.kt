/*
 * Copies six colors out of a Material ColorScheme into fixed fields; a theme change reaches the
 * About screen only through a new instance, which AboutScreen builds on every recomposition.
 */
package com.example.kbattery

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * Maps the Material color scheme to the About screen's roles, read once at construction.
 */
class AboutScreenColors(colorScheme: ColorScheme) {
    val surface: Color = colorScheme.surface
    val onSurface: Color = colorScheme.onSurface
    val onSurfaceVariant: Color = colorScheme.onSurfaceVariant
    val outlineVariant: Color = colorScheme.outlineVariant
    val primary: Color = colorScheme.primary
    val error: Color = colorScheme.error
}
