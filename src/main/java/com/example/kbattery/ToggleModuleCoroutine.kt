/*
 * Saves one module's on/off choice by passing its id and checked to
 * ModulePreferences.updateModuleStatus when run is called.
 */
package com.example.kbattery

import com.example.kbattery.data.ModuleItem
import com.example.kbattery.data.ModulePreferences

/**
 * 切换模块协程类
 * 保存模块的开关状态
 */
class ToggleModuleCoroutine(
    private val modulePreferences: ModulePreferences,
    private val module: ModuleItem,
    private val checked: Boolean
) {
    suspend fun run() {
        modulePreferences.updateModuleStatus(module.id, checked)
    }
}
