/*
 * Draws a 24 dp right-pointing arrow icon in the screen's icon tint color. Build it with a
 * LibraryScreenColors and call Content from inside a composable.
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
 * 第一个箭头图标类
 */
class ArrowIconFirst(private val colors: LibraryScreenColors) {
    @Composable
    fun Content() {
        // The auto-mirrored arrow flips to point left in right-to-left layouts. The content
        // description is what accessibility services announce.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "进入",
            modifier = Modifier.size(24.dp),
            tint = colors.iconTintColor
        )
    }
}
