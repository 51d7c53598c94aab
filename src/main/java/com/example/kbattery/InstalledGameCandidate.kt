package com.example.kbattery

// 启动器中可导入的应用
data class InstalledGameCandidate(
    val packageName: String,
    val appName: String
)
