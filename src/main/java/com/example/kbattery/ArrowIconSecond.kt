/*
 * Draws the same 24 dp tinted right arrow as ArrowIconFirst, with the same description. The tint
 * comes from the LibraryScreenColors passed in, so the two icons match only when they share
 * colors.
 */
package com.example.kbattery

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 第二个箭头图标类
 */
class ArrowIconSecond(private val colors: LibraryScreenColors) {
    @Composable
    fun Content() {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "进入",
            modifier = Modifier.size(24.dp),
            tint = colors.iconTintColor
        )
    }
}
