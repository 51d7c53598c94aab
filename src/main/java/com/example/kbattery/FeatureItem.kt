/*
 * One feature row: icon, name, description, an enabled flag defaulting to false, and an optional
 * key.
 */
package com.example.kbattery

import androidx.compose.ui.graphics.vector.ImageVector

data class FeatureItem(
    val icon: ImageVector,
    val name: String,
    val description: String,
    val enabled: Boolean = false,
    val key: String = ""
)
