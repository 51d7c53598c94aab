/*
 * Shows a Material switch bound to the animation-optimization state. When Shizuku is both
 * activated and permitted, a toggle runs updateAnimationOptimization on the IO dispatcher;
 * otherwise it shows a short toast. The switch position comes only from
 * animationOptimizationEnabled, so a tap moves it only if that state is written.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 开关组件类
 */
class LibraryScreenSwitch(
    private val shizukuActivated: Boolean,
    private val shizukuPermission: Boolean,
    private val context: Context,
    private val prefs: SharedPreferences,
    private val animationOptimizationEnabled: MutableState<Boolean>,
    private val switchColors: SwitchColors
) {
    @Composable
    fun Content() {
        // Reading value during composition subscribes this switch, so any write to the state
        // recomposes it.
        val isChecked = animationOptimizationEnabled.value
        
        // 使用 remember 缓存回调函数，避免不必要的重组
        val onCheckedChange = remember(shizukuActivated, shizukuPermission, context, prefs, animationOptimizationEnabled) {
            fun(checked: Boolean) {
                if (shizukuActivated && shizukuPermission) {
                    // This is a new scope tied to no lifecycle, so the update keeps running after
                    // the switch leaves composition.
                    CoroutineScope(Dispatchers.IO).launch {
                        updateAnimationOptimization(checked, context, prefs, animationOptimizationEnabled)
                    }
                } else {
                    Toast.makeText(context, "请先激活 Shizuku", Toast.LENGTH_SHORT).show()
                }
            }
        }

        Switch(
            checked = isChecked,
            onCheckedChange = onCheckedChange,
            colors = switchColors
        )
    }
}
