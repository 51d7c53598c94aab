/*
 * Shows the section heading of the power-saving page and fades it in once the shared pageVisible
 * flag turns true.
 */
package com.example.kbattery.ui.power

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class PowerSavingTitleItem(
    private val pageVisible: MutableState<Boolean>,
    private val colorScheme: ColorScheme
) {
    @Composable
    fun LazyItemScope.Content() {
        // The 200 ms delay starts this fade later than the strategy card (0 ms) and the intro card
        // (100 ms). The heading only fades over 500 ms and does not slide.
        AnimatedVisibility(
            visible = pageVisible.value,
            enter = fadeIn(animationSpec = tween(500, delayMillis = 200))
        ) {
            // The heading text is fixed in code. Its colour comes from the colorScheme passed to
            // the constructor, while its type style still comes from MaterialTheme.
            Text(
                text = "深度省电策略设置",
                color = colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(start = 4.dp, end = 4.dp, top = 8.dp, bottom = 0.dp)
            )
        }
    }
}
