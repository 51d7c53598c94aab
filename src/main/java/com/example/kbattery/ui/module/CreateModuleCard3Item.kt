/*
 * Shows CreateModuleCard3Content in a lazy list item, passing the enable and disable script states
 * straight through. The card fades in and slides in when the shared cardsVisible flag turns true,
 * and fades out when it turns false.
 */
package com.example.kbattery.ui.module

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Lazy list item that animates the third card (enable / disable scripts) into view.
 */
class CreateModuleCard3Item(
    private val cardsVisible: MutableState<Boolean>,
    private val enableScript: MutableState<String>,
    private val disableScript: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        val visible = cardsVisible.value
        // A negative offset of -it / 4 makes the card slide down from above, the opposite
        // direction to the button row. Its 200 ms delay puts it 100 ms ahead of that row.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(
                animationSpec = tween(durationMillis = 400, delayMillis = 200)
            ) + slideInVertically(
                animationSpec = tween(durationMillis = 400, delayMillis = 200, easing = FastOutSlowInEasing),
                initialOffsetY = { -it / 4 }
            ),
            exit = fadeOut(animationSpec = tween(durationMillis = 200, delayMillis = 0)),
            label = "card3"
        ) {
            CreateModuleCard3Content(
                enableScript = enableScript,
                disableScript = disableScript
            )
        }
    }
}
