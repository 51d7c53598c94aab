/*
 * Shows the current mode label with a dropdown arrow inside a rounded chip, and attaches the
 * monster-mode menu to it. The chip and menu communicate only through the shared
 * monsterMenuExpanded state: a tap sets it true, the DropdownMenu shows while it is true, and
 * dismissal sets it false. Prefs, context, currentMonsterMode and systemFeatures are passed
 * unchanged to MonsterMenuContent.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Mode chip that opens the monster-mode menu; featureEnabled only changes its colours, never
 * whether it can be tapped.
 */
@Composable
fun MonsterModeChip(
    featureEnabled: Boolean,
    monsterMenuExpanded: MutableState<Boolean>,
    modeLabel: String,
    prefs: SharedPreferences,
    context: Context,
    currentMonsterMode: MutableState<String>,
    systemFeatures: SnapshotStateList<FeatureItem>
) {
    // Wrapping both children in one Box anchors the DropdownMenu to the chip, because a
    // DropdownMenu is placed relative to its parent layout.
    Box(contentAlignment = Alignment.TopStart) {
        // A tap only ever sets the flag to true, so tapping the chip while the menu is open leaves
        // it open; closing is handled by onDismissRequest.
        Surface(
            onClick = { monsterMenuExpanded.value = true },
            shape = RoundedCornerShape(8.dp),
            color = if (featureEnabled) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label and the arrow tint use the same featureEnabled test, so both stay
                // readable against whichever container colour is chosen.
                Text(
                    text = modeLabel,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = if (featureEnabled) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With a null contentDescription the arrow is decorative, and the Text label alone
                // names the chip for accessibility.
                Icon(
                    imageVector = Icons.Default.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = if (featureEnabled) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // Reading monsterMenuExpanded.value here makes the menu recompose whenever the chip or a
        // dismissal changes the flag.
        DropdownMenu(
            expanded = monsterMenuExpanded.value,
            onDismissRequest = { monsterMenuExpanded.value = false },
            shape = RoundedCornerShape(12.dp),
        ) {
            // MonsterMenuContent also receives monsterMenuExpanded, so it has access to the flag
            // that controls whether the menu is shown.
            MonsterMenuContent(
                prefs = prefs,
                context = context,
                featureEnabled = featureEnabled,
                currentMonsterMode = currentMonsterMode,
                systemFeatures = systemFeatures,
                monsterMenuExpanded = monsterMenuExpanded,
            )
        }
    }
}
