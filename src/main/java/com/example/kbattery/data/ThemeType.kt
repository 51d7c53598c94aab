package com.example.kbattery.data

enum class ThemeType { DEFAULT, LIGHT, DARK, TECH, VITALITY, IOS }
