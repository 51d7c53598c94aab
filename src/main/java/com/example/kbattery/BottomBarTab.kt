/*
 * Defines the fixed set of bottom navigation tabs, each pairing a title, an icon and a color;
 * being sealed, a `when` over it must cover Home, Library and About, which currently share one
 * color.
 */
package com.example.kbattery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

sealed class BottomBarTab(
    val title: String,
    val icon: ImageVector,
    val color: Color
) {
    data object Home : BottomBarTab("主页", Icons.Default.Home, Color(0xFF2196F3))
    data object Library : BottomBarTab("库", Icons.Default.Apps, Color(0xFF2196F3))
    data object About : BottomBarTab("关于", Icons.Default.Person, Color(0xFF2196F3))
}
