/*
 * Wraps the button row in a lazy list item that fades and slides it in when cardsVisible turns
 * true, and fades it out when it turns false. Each composition builds a new CreateModuleButtonRow
 * from the same callbacks and state holders, so the row reads and submits the same form state that
 * the rest of the screen edits. The 300 ms enter delay is 100 ms longer than the one in
 * CreateModuleCard3Item, so this row appears after that card.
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
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Lazy list item that animates the button row into view.
 */
class CreateModuleButtonRowItem(
    private val cardsVisible: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val onCreateModule: (
        name: String,
        author: String,
        description: String,
        tags: List<String>,
        enableScript: String,
        disableScript: String
    ) -> Unit,
    private val tags: SnapshotStateList<String>,
    private val moduleName: MutableState<String>,
    private val authorName: MutableState<String>,
    private val description: MutableState<String>,
    private val enableScript: MutableState<String>,

    private val disableScript: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading cardsVisible.value here makes the item recompose when the flag flips, which
        // starts the enter or exit animation.
        val visible = cardsVisible.value
        // Fade and slide both run for 400 ms after a 300 ms delay. initialOffsetY of it / 4 starts
        // the row a quarter of its height below its final place, so a 200 px row begins 50 px
        // lower. Exit is only a 200 ms fade with no delay.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(
                animationSpec = tween(durationMillis = 400, delayMillis = 300)
            ) + slideInVertically(
                animationSpec = tween(durationMillis = 400, delayMillis = 300, easing = FastOutSlowInEasing),
                initialOffsetY = { it / 4 }
            ),
            exit = fadeOut(animationSpec = tween(durationMillis = 200, delayMillis = 0)),
            label = "button_row"
        ) {
            // with puts the row instance in scope, so its member extension Content can be called
            // with this block's AnimatedVisibilityScope as receiver.
            with(
                CreateModuleButtonRow(
                    onBack = onBack,
                    onCreateModule = onCreateModule,
                    tags = tags,
                    moduleName = moduleName,
                    authorName = authorName,
                    description = description,
                    enableScript = enableScript,
                    disableScript = disableScript
                )
            ) {
                Content()
            }
        }
    }
}
