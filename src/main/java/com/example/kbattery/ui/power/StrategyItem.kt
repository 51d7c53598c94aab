package com.example.kbattery.ui.power

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 省电策略条目定义
 * @param title 标题
 * @param description 描述
 * @param icon 图标
 * @param prefKey 存储该策略开关的 key
 * @param namespace 系统设置命名空间：system / secure / global
 * @param settingsKey 要修改的 settings key
 * @param valueOn 开启时的值
 * @param valueOff 关闭时的值
 */
data class StrategyItem(
    val title: String,
    val description: String,
    val icon: ImageVector,
    val prefKey: String,
    val namespace: String, // system, secure, global
    val settingsKey: String,
    val valueOn: String,
    val valueOff: String
)
