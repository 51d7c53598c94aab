/*
 * Wraps two cards of the power-saving list in entrance animations that share one pageVisible flag,
 * so each card fades and slides in once the page becomes visible. PowerSavingAnimatedItem holds
 * every piece of state the strategy card needs and passes it on unchanged, while
 * PowerSavingIntroItem needs only the flag. Both Content functions are extensions on
 * LazyItemScope, so they can only be called from inside a lazy list item.
 */
package com.example.kbattery.ui.power

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Has no logic of its own: the constructor arguments go in the same order to a new
 * PowerSavingStrategyCard each time the animated content is composed.
 */
class PowerSavingAnimatedItem(
    private val pageVisible: MutableState<Boolean>,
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
    fun LazyItemScope.Content() {
        // Reading pageVisible.value here makes this item recompose when the flag flips. Only an
        // enter transition is given, so hiding uses AnimatedVisibility's default exit.
        AnimatedVisibility(
            visible = pageVisible.value,
            enter = fadeIn(animationSpec = tween(400, delayMillis = 0)) +
                    slideInVertically(initialOffsetY = { -40 }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)),
            content = {
                with(
                    PowerSavingStrategyCard(
                        shizukuActivated, shizukuPermission, mainSwitchEnabled, prefs, scope, context, strategies,
                        hotspotSaving, screenTimeEnabled, autoScreenOff, buttonDelay, autoRefreshRate,
                        lockRefreshRate, lightEffect, facePowerSave, vivoAssistant, wifiStay
                    )
                ) { Content() }
            }
        )
    }
}

class PowerSavingIntroItem(
    private val pageVisible: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // This card starts 100 ms after the strategy card and slides up from 30 px below, while
        // the strategy card starts at once and drops in from 40 px above.
        AnimatedVisibility(
            visible = pageVisible.value,
            enter = fadeIn(animationSpec = tween(500, delayMillis = 100)) +
                    slideInVertically(initialOffsetY = { 30 }, animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)),
            content = { DeepPowerSavingIntroCard() }
        )
    }
}
