/*
 * Renders one imported game as a card: a tappable header with the app icon, name, size label, a
 * delete button and either a running badge or a rotating arrow, plus a details section that
 * appears when the card is expanded. State is shared with the caller through the MutableState
 * parameters. expandedGamePackage holds one package name or null and is written by the header tap,
 * showDeleteDialog is raised by the delete button, and appIconBitmapState supplies the icon. The
 * expanded body hands the coroutine scope, preferences, package manager, context and list/set
 * states on to ExpandedGameDetails.
 */
package com.example.kbattery

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * isExpanded and isRunning are plain Booleans fixed at construction, so the card shows new values
 * only when it is rebuilt with them; the MutableState parameters are the channels this card writes
 * back through.
 */
class ExpandedGameCard(
    private val isExpanded: Boolean,
    private val game: ImportedGame,
    private val expandedGamePackage: MutableState<String?>,
    private val isRunning: Boolean,
    private val colorScheme: ColorScheme,
    private val appIconBitmapState: MutableState<Bitmap?>,
    private val showDeleteDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val packageManager: PackageManager,
    private val context: Context,
    private val importedGames: MutableState<List<ImportedGame>>,
    private val runningPackages: MutableState<Set<String>>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            // Remembered so the same interaction source survives recomposition; it is paired with
            // indication = null so tapping the header shows no ripple.
            val source = remember { MutableInteractionSource() }
            // Tapping the header toggles this game's expanded state
            val onClick = remember(isExpanded, game) {
                {
                    // Writing this card's package replaces whatever package was stored before, so
                    // opening one card collapses any other. For example, if "a" is stored and card
                    // "b" is tapped, the value becomes "b"; tapping "b" again sets it to null.
                    expandedGamePackage.value = if (isExpanded) null else game.packageName
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(interactionSource = source, indication = null, onClick = onClick),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 48 dp tile gets primary at 15% alpha while running and surfaceVariant at
                    // 50% otherwise.
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                if (isRunning) colorScheme.primary.copy(alpha = 0.15f)
                                else colorScheme.surfaceVariant.copy(alpha = 0.5f)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        val bmp = appIconBitmapState.value
                        // Until a bitmap is present the tile stays an empty coloured placeholder
                        // of the same size, so the header layout does not shift when the icon
                        // arrives.
                        if (bmp != null) {
                            Image(
                                bitmap = bmp.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier
                                    .size(36.dp)
                                    .clip(RoundedCornerShape(10.dp))
                            )
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(verticalArrangement = Arrangement.Top) {
                        Text(
                            text = game.appName,
                            color = if (isRunning) colorScheme.onPrimaryContainer else colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                        // While running, the size label uses onPrimaryContainer at 70% alpha so it
                        // reads as secondary to the name above it.
                        Text(
                            text = game.sizeLabel,
                            color = if (isRunning) colorScheme.onPrimaryContainer.copy(
                                alpha = 0.7f
                            ) else colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only raises the flag; showing the confirmation and removing the game are
                    // handled by whoever observes showDeleteDialog.
                    val onDeleteClick = remember(showDeleteDialog) {
                        { showDeleteDialog.value = true }
                    }
                    IconButton(
                        onClick = onDeleteClick,
                        modifier = Modifier.size(36.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Delete,
                            contentDescription = null,
                            tint = colorScheme.error
                        )
                    }
                    // A running game shows the dot and label in place of the arrow, so there is no
                    // visual expand cue, though the header tap still toggles expansion.
                    if (isRunning) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Box(
                                modifier = Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(colorScheme.primary)
                            )
                            Text(
                                "增强中",
                                color = colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    } else {
                        // Rotates from 0 to 90 degrees over 250 ms, turning the right arrow
                        // downward when expanded. The animation state exists only in this branch,
                        // so after a running spell it restarts at its current target without
                        // animating.
                        val rotation by animateFloatAsState(
                            targetValue = if (isExpanded) 90f else 0f,
                            animationSpec = tween(250, easing = FastOutSlowInEasing)
                        )
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                            contentDescription = "展开",
                            modifier = Modifier
                                .size(24.dp)
                                .graphicsLayer { rotationZ = rotation },
                            tint = colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Expansion takes 200 ms and collapse takes 150 ms, and both follow isExpanded as
            // given at construction.
            AnimatedVisibility(
                visible = isExpanded,
                enter = expandVertically(tween(200)),
                exit = shrinkVertically(tween(150))
            ) {
                // Arguments are passed positionally, so their order has to match the
                // ExpandedGameDetails parameter list exactly; swapping two states of the same type
                // would still compile.
                ExpandedGameDetails(
                    isRunning,
                    game,
                    scope,
                    prefs,
                    packageManager,
                    context,
                    colorScheme,
                    importedGames,
                    expandedGamePackage,
                    runningPackages
                )
            }

        }
    }
}
