package com.example.kbattery.data

import androidx.compose.ui.graphics.Color

// 零界：深色赛博朋克风格
val TechThemeColors = MaterialColorScheme(
    primary = Color(0xFF00D4FF),
    onPrimary = Color(0xFF00131A),
    primaryContainer = Color(0xFF003A4D),
    onPrimaryContainer = Color(0xFFB8F1FF),
    secondary = Color(0xFF7C4DFF),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFF2A1A5E),
    onSecondaryContainer = Color(0xFFE2D9FF),
    tertiary = Color(0xFF00FFB3),
    onTertiary = Color(0xFF00140E),
    tertiaryContainer = Color(0xFF004D38),
    onTertiaryContainer = Color(0xFFB3FFE6),
    background = Color(0xFF0A0A0F),
    onBackground = Color(0xFFE6F7FF),
    surface = Color(0xFF12121A),
    onSurface = Color(0xFFE6F7FF),
    surfaceVariant = Color(0xFF1E1E2A),
    onSurfaceVariant = Color(0xFF9FB3C8),
    outline = Color(0xFF3A4A5A),
    outlineVariant = Color(0xFF263340),
    error = Color(0xFFFF5370),
    onError = Color.Black,
    errorContainer = Color(0xFF5C1020),
    onErrorContainer = Color(0xFFFFD9DF)
)

// 元气：浅色粉系
val VitalityThemeColors = MaterialColorScheme(
    primary = Color(0xFFFF7B9D),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFD9E2),
    onPrimaryContainer = Color(0xFF5C1128),
    secondary = Color(0xFFFFB26B),
    onSecondary = Color(0xFF3D2100),
    secondaryContainer = Color(0xFFFFE8D4),
    onSecondaryContainer = Color(0xFF4A2800),
    tertiary = Color(0xFFFF9EB5),
    onTertiary = Color(0xFF4A0F22),
    tertiaryContainer = Color(0xFFFFE3EA),
    onTertiaryContainer = Color(0xFF4A0F22),
    background = Color(0xFFFFF5F7),
    onBackground = Color(0xFF3A2A2E),
    surface = Color(0xFFFFFBFC),
    onSurface = Color(0xFF3A2A2E),
    surfaceVariant = Color(0xFFFBE4EA),
    onSurfaceVariant = Color(0xFF6B5459),
    outline = Color(0xFFC9A9B1),
    outlineVariant = Color(0xFFEFD3DA),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002)
)

// 简序：浅色现代简约风格
val IOSThemeColors = MaterialColorScheme(
    primary = Color(0xFF007AFF),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD6E8FF),
    onPrimaryContainer = Color(0xFF002A5C),
    secondary = Color(0xFF5856D6),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3E2FA),
    onSecondaryContainer = Color(0xFF1E1D5C),
    tertiary = Color(0xFF34C759),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFD7F5DF),
    onTertiaryContainer = Color(0xFF0B3D19),
    background = Color(0xFFFFFFFF),
    onBackground = Color(0xFF1C1C1E),
    surface = Color(0xFFF2F2F7),
    onSurface = Color(0xFF1C1C1E),
    surfaceVariant = Color(0xFFE5E5EA),
    onSurfaceVariant = Color(0xFF636366),
    outline = Color(0xFFC7C7CC),
    outlineVariant = Color(0xFFD1D1D6),
    error = Color(0xFFFF3B30),
    onError = Color.White,
    errorContainer = Color(0xFFFFE0DE),
    onErrorContainer = Color(0xFF5C0A05)
)
