package com.example.kbattery.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * 主题设置管理器，单例，与 BackgroundSettings 相同的方式共享状态
 */
class ThemeSettings private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // An unknown saved name falls back to the default theme.
    val currentTheme = mutableStateOf(
        ThemeSettingsData(ThemeType.entries.firstOrNull { it.name == prefs.getString(KEY_THEME, null) } ?: ThemeType.DEFAULT)
    )

    fun setTheme(type: ThemeType) {
        prefs.edit().putString(KEY_THEME, type.name).apply()
        currentTheme.value = ThemeSettingsData(type)
    }

    companion object {
        private const val PREF_NAME = "theme_settings"
        private const val KEY_THEME = "theme_type"

        @Volatile
        private var instance: ThemeSettings? = null

        fun getInstance(context: Context): ThemeSettings {
            return instance ?: synchronized(this) {
                instance ?: ThemeSettings(context).also { instance = it }
            }
        }
    }
}
