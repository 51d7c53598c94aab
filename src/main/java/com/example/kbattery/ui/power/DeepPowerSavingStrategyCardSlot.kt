/*
 * Shows one deep power saving strategy as a switchable card and handles its toggle. The checked
 * value comes from getStrategyState, given the ten strategy flags and strategy.prefKey. A toggle
 * goes through the same flags and key in a fixed order: setStrategyState updates the in-memory
 * flag, the choice is saved in SharedPreferences under that key, and an IO coroutine passes it to
 * PowerSavingApplyStrategyAction.
 */
package com.example.kbattery.ui.power

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedVisibilityScope.DeepPowerSavingStrategyCardSlot(
    strategy: StrategyItem,
    shizukuActivated: Boolean,
    shizukuPermission: Boolean,
    hotspotSaving: MutableState<Boolean>,
    screenTimeEnabled: MutableState<Boolean>,
    autoScreenOff: MutableState<Boolean>,
    buttonDelay: MutableState<Boolean>,
    autoRefreshRate: MutableState<Boolean>,
    lockRefreshRate: MutableState<Boolean>,
    lightEffect: MutableState<Boolean>,
    facePowerSave: MutableState<Boolean>,
    vivoAssistant: MutableState<Boolean>,
    wifiStay: MutableState<Boolean>,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    context: Context,
    mainSwitchEnabled: MutableState<Boolean>
) {
    // Computed on each recomposition, so the card follows any change to the flag that matches
    // strategy.prefKey.
    val checked = getStrategyState(
        hotspotSaving,
        screenTimeEnabled,
        autoScreenOff,
        buttonDelay,
        autoRefreshRate,
        lockRefreshRate,
        lightEffect,
        facePowerSave,
        vivoAssistant,
        wifiStay,
        strategy.prefKey
    )
    // A strategy can only be toggled while the main switch is on and Shizuku is usable
    val cardEnabled = mainSwitchEnabled.value && shizukuActivated && shizukuPermission
    // Keyed on every value the lambda captures, so a new strategy, prefs, scope or context
    // rebuilds it instead of leaving an old capture in place.
    val onCheckedChange: (Boolean) -> Unit = remember(
        hotspotSaving,
        screenTimeEnabled,
        autoScreenOff,
        buttonDelay,
        autoRefreshRate,
        lockRefreshRate,
        lightEffect,
        facePowerSave,
        vivoAssistant,
        wifiStay,
        strategy,
        prefs,
        scope,
        context
    ) {
        { enabled: Boolean ->
            setStrategyState(
                hotspotSaving,
                screenTimeEnabled,
                autoScreenOff,
                buttonDelay,
                autoRefreshRate,
                lockRefreshRate,
                lightEffect,
                facePowerSave,
                vivoAssistant,
                wifiStay,
                strategy.prefKey,
                enabled
            )
            // The saved value uses the same key that getStrategyState reads, and apply() writes it
            // without blocking the click handler.
            prefs.edit().putBoolean(strategy.prefKey, enabled).apply()
            // Runs in the caller's scope on Dispatchers.IO, so the system change happens off the
            // main thread and stops if that scope is cancelled.
            scope.launch(Dispatchers.IO, block = DeepPowerSavingStrategyToggleAction(enabled, context, strategy))
        }
    }
    // checked and cardEnabled are passed separately, so a card can show its saved state while it
    // cannot be toggled.
    StrategyCard(
        strategy.title,
        strategy.description,
        strategy.icon,
        checked,
        cardEnabled,
        onCheckedChange
    )
}

// Applies the toggled strategy to the system off the main thread
private class DeepPowerSavingStrategyToggleAction(
    private val enabled: Boolean,
    private val context: Context,
    private val strategy: StrategyItem
) : suspend (CoroutineScope) -> Unit {

    /**
     * Each run builds a new PowerSavingApplyStrategyAction from the enabled value, context and
     * strategy captured when the switch was toggled.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        PowerSavingApplyStrategyAction(enabled, context, strategy).applyStrategy()
    }
}
