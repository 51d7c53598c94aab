package com.example.kbattery.data

data class ThemeSettingsData(val themeType: ThemeType = ThemeType.DEFAULT)
