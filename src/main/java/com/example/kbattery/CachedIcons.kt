/*
 * Gathers Material icon vectors into one internal holder class, where each read-only field takes
 * an icon from the Compose Material icon sets when the instance is built. Callers read icons
 * through an instance's properties, so each vector reference is looked up once per instance and
 * then reused. Icons.Default is the filled set, and one field comes from the auto-mirrored filled
 * set instead.
 */
package com.example.kbattery

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Animation
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.Timelapse
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector

// 缓存的图标对象
internal class CachedIcons {
    // 电池相关图标
    val batteryChargingFull: ImageVector = Icons.Default.BatteryChargingFull
    /**
     * Uses the same Power vector as the power field further down, so both properties draw an
     * identical glyph.
     */
    val batterySaver: ImageVector = Icons.Default.Power
    
    // 性能相关图标
    val speed: ImageVector = Icons.Default.Speed
    /**
     * Every field is assigned eagerly in the constructor, so creating an instance touches every
     * icon accessor listed here, not only the ones a screen draws.
     */
    val animation: ImageVector = Icons.Default.Animation
    val build: ImageVector = Icons.Default.Build
    val memory: ImageVector = Icons.Default.Memory
    
    val extension: ImageVector = Icons.Default.Extension
    val shield: ImageVector = Icons.Default.Shield
    val tune: ImageVector = Icons.Default.Tune
    
    // 其他图标
    val power: ImageVector = Icons.Default.Power
    val timelapse: ImageVector = Icons.Default.Timelapse
    val security: ImageVector = Icons.Default.Security
    val verified: ImageVector = Icons.Default.Verified
    val close: ImageVector = Icons.Default.Close
    val delete: ImageVector = Icons.Default.Delete
    val visibility: ImageVector = Icons.Default.Visibility
    val playArrow: ImageVector = Icons.Default.PlayArrow
    val wbSunny: ImageVector = Icons.Default.WbSunny
    val check: ImageVector = Icons.Default.Check
    val home: ImageVector = Icons.Default.Home
    val settings: ImageVector = Icons.Default.Settings
    val person: ImageVector = Icons.Default.Person
    /**
     * Kept as two separate vectors rather than one rotated icon, so each direction has its own
     * property.
     */
    val expandLess: ImageVector = Icons.Default.ExpandLess
    val expandMore: ImageVector = Icons.Default.ExpandMore
    
    val star: ImageVector = Icons.Default.Star
    val favorite: ImageVector = Icons.Default.Favorite
    val thumbUp: ImageVector = Icons.Default.ThumbUp
    /**
     * Taken from the auto-mirrored set rather than Icons.Default, so the arrow flips horizontally
     * when the layout direction is right-to-left.
     */
    val keyboardArrowRight: ImageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight
    val apps: ImageVector = Icons.Default.Apps
    val code: ImageVector = Icons.Default.Code
    /**
     * The class declares no methods, so adding an icon means importing it above and adding another
     * val here.
     */
    val celebration: ImageVector = Icons.Default.Celebration
}
