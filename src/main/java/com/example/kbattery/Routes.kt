/*
 * Collects five constant route name strings in one object so every caller shares identical keys.
 */
package com.example.kbattery

object Routes {
    const val MAIN = "main"
    const val CREATE_MODULE = "create_module"
    const val DEEP_POWER_SAVING = "deep_power_saving"
    const val CHANGELOG = "changelog"
    const val ENHANCEMENT_LIBRARY = "enhancement_library"
}
