/*
 * Places one strategy card in a lazy list item with a staggered entry animation. When pageVisible
 * turns true, AnimatedVisibility brings the card in with a delayed fade, a springy upward slide
 * and a slight scale-up. Every other parameter is passed unchanged to
 * DeepPowerSavingStrategyCardSlot.
 */
package com.example.kbattery.ui.power

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.DeepPowerSavingStrategyItemSlot(
    index: Int,
    pageVisible: MutableState<Boolean>,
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
    // Reading .value here ties this item's recomposition to page visibility. The fade delay grows
    // with position: index 3 waits 3*50+250 = 400 ms, then fades over 400 ms.
    val visible = pageVisible.value
    // Items fade in one after another, each delayed by its position in the list
    val transition: EnterTransition = fadeIn(tween(400, index * 50 + 250))
    // Ignores the content height and always starts the slide 40 px below the final position. The
    // lambda is remembered so the same instance is kept across recompositions.
    val initialOffsetY: (Int) -> Int = remember {
        { _: Int -> 40 }
    }
    // The three enter effects run together. Only the fade has a delay, so the spring slide and the
    // scale from 0.95 begin at once while the card is still faded out.
    AnimatedVisibility(
        visible = visible,
        enter = transition +
            slideInVertically(spring(0.5f, 200.0f), initialOffsetY) +
            scaleIn(spring(0.5f, 200.0f), 0.95f)
    ) {
        // Called inside the AnimatedVisibility content, which supplies the AnimatedVisibilityScope
        // receiver this card slot needs.
        DeepPowerSavingStrategyCardSlot(
            strategy,
            shizukuActivated,
            shizukuPermission,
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
            prefs,
            scope,
            context,
            mainSwitchEnabled
        )
    }
}
