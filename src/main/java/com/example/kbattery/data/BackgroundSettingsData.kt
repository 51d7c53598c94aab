package com.example.kbattery.data

/**
 * 背景设置数据；颜色为 ARGB，null 表示未提取。
 */
data class BackgroundSettingsData(
    val backgroundUri: String? = null,
    val isBackgroundEnabled: Boolean = false,
    val extractedPrimaryColor: Int? = null,
    val extractedSecondaryColor: Int? = null,
    val extractedTertiaryColor: Int? = null,
    val isDarkTheme: Boolean = false,
    val isGlassEffectEnabled: Boolean = true
)
