package com.example.kbattery

/**
 * 已导入的游戏
 */
data class ImportedGame(
    val packageName: String,
    val appName: String,
    val sizeLabel: String,
    val features: List<FeatureItem>
)
