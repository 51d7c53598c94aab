/*
 * Renders the deep power saving master switch card and, when the switch is flipped, saves the new
 * state and applies or reverts every strategy whose own toggle is on. The ten MutableState flags
 * are shared with the strategy cards, and getStrategyState maps each StrategyItem.prefKey to one
 * of them, so only switched-on strategies take part. Shizuku must be both active and granted:
 * without it a toast is shown and nothing changes. The settings writes run on Dispatchers.IO in
 * the given scope, one strategy after another.
 */
package com.example.kbattery.ui.power

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 深度省电总开关卡片：开启时应用已选的策略，关闭时恢复它们。
 */
class PowerSavingStrategyCard(
    private val shizukuActivated: Boolean,
    private val shizukuPermission: Boolean,
    private val mainSwitchEnabled: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val scope: CoroutineScope,
    private val context: Context,
    private val strategies: List<StrategyItem>,
    private val hotspotSaving: MutableState<Boolean>,
    private val screenTimeEnabled: MutableState<Boolean>,
    private val autoScreenOff: MutableState<Boolean>,
    private val buttonDelay: MutableState<Boolean>,
    private val autoRefreshRate: MutableState<Boolean>,
    private val lockRefreshRate: MutableState<Boolean>,
    private val lightEffect: MutableState<Boolean>,
    private val facePowerSave: MutableState<Boolean>,
    private val vivoAssistant: MutableState<Boolean>,
    private val wifiStay: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Card(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("深度省电总开关", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    // Tells why the strategy switches below are disabled
                    Text(
                        text = when {
                            // The Shizuku check comes first, so its hint wins even when the saved
                            // main switch state is on.
                            !(shizukuActivated && shizukuPermission) -> "需要 Shizuku 运行并授权"
                            mainSwitchEnabled.value -> "已开启，已选策略正在生效"
                            else -> "开启后才能调整下方策略"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The switch only mirrors mainSwitchEnabled, and the handler decides whether the
                // state moves. A refused toggle therefore leaves the switch where it was.
                Switch(checked = mainSwitchEnabled.value, onCheckedChange = { onMainSwitchChange(it) })
            }
        }
    }

    private fun onMainSwitchChange(enabled: Boolean) {
        // Without both Shizuku flags the state, the preference and the settings stay untouched.
        // withoutShizukuTheSwitchesStayLocked expects the switch to stay off and this exact toast
        // text.
        if (!(shizukuActivated && shizukuPermission)) {
            Toast.makeText(context, "请先激活 Shizuku", Toast.LENGTH_SHORT).show()
            return
        }
        // The state is set before the apply work starts, so the hint text and the strategy cards
        // react at once. apply() stores the flag asynchronously, and recreation reads it back from
        // there.
        mainSwitchEnabled.value = enabled
        prefs.edit().putBoolean(MAIN_SWITCH_KEY, enabled).apply()
        // Only the switched-on strategies were ever written, so only they are applied or restored
        val chosen = strategies.filter {
            getStrategyState(
                hotspotSaving, screenTimeEnabled, autoScreenOff, buttonDelay, autoRefreshRate,
                lockRefreshRate, lightEffect, facePowerSave, vivoAssistant, wifiStay, it.prefKey
            )
        }
        // The chosen list is computed from the state values on the calling thread, and only the
        // writes move to IO. Strategies are handled in list order, and enabled picks the on or off
        // value for each.
        scope.launch(Dispatchers.IO) {
            chosen.forEach { PowerSavingApplyStrategyAction(enabled, context, it).applyStrategy() }
        }
    }
}
