/*
 * Uses the Material 3 default Typography unchanged as the app's text styles.
 */
package com.example.kbattery.ui.theme

import androidx.compose.material3.Typography

val Typography = Typography()
