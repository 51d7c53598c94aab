package com.example.kbattery.data

import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.core.graphics.ColorUtils
import androidx.palette.graphics.Palette

/**
 * 从背景图中提取主题色（基于 Palette）
 */
object ColorExtractor {

    data class ExtractedColors(val primary: Color, val secondary: Color, val tertiary: Color)

    fun extractColors(bitmap: Bitmap): ExtractedColors {
        val palette = Palette.from(bitmap).generate()
        // Swatches missing from the image fall back to its dominant colour.
        val dominant = palette.getDominantColor(android.graphics.Color.GRAY)
        return ExtractedColors(
            primary = Color(palette.getVibrantColor(dominant)),
            secondary = Color(palette.getMutedColor(dominant)),
            tertiary = Color(palette.getLightVibrantColor(dominant))
        )
    }

    fun isDarkImage(bitmap: Bitmap): Boolean {
        val dominant = Palette.from(bitmap).generate().getDominantColor(android.graphics.Color.GRAY)
        return ColorUtils.calculateLuminance(dominant) < 0.5
    }
}
