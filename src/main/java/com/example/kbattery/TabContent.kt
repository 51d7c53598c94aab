/*
 * Renders one of three tab screens and lets a horizontal swipe that starts at a screen edge change
 * the selected tab. The constructor takes the shared dialog state, the Shizuku flags, the
 * navigation controller and the context, and invoking the instance with a tab index draws the
 * matching screen inside a full-size Box. The Box's gesture handler writes selectedTabIndex, but
 * the screen drawn is chosen only from the tabIndex argument.
 */
package com.example.kbattery

import android.content.Context
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlin.math.abs

class TabContent(
    private val selectedTabIndex: MutableIntState,
    private val showUpdateDialog: MutableState<Boolean>,
    private val updateMessage: MutableState<String>,
    private val onDismissUpdateDialog: () -> Unit,
    private val shizukuActivated: Boolean,
    private val shizukuPermission: Boolean,
    private val navController: NavHostController,
    private val context: Context
) {
    @Composable
    operator fun invoke(tabIndex: Int) {
        Box(modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A horizontal swipe that starts near the left or right edge switches tabs
                awaitEachGesture {
                    // With requireUnconsumed set to false, a press still starts the check even if
                    // a child has already consumed it.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    // Positions and size are in pixels, so only presses within 30 pixels of the
                    // left or right edge are tracked.
                    if (down.position.x < 30f || down.position.x > size.width - 30) {
                        var dragAmountX = 0f
                        var dragAmountY = 0f
                        while (true) {
                            val event = awaitPointerEvent()
                            val pointer = event.changes.firstOrNull()
                            // If the finger lifts, or no change arrives, before the thresholds are
                            // met, the gesture ends with no tab change.
                            if (pointer == null || !pointer.pressed) break
                            dragAmountX += pointer.position.x - pointer.previousPosition.x
                            dragAmountY += pointer.position.y - pointer.previousPosition.y
                            // Example: dx = -90 and dy = 30 passes, because 90 > 80 and 90 > 60,
                            // so tab 0 becomes tab 1. Drift with dy = 50 fails, because 90 is not
                            // greater than 100.
                            if (abs(dragAmountX) > 80 && abs(dragAmountX) > abs(dragAmountY) * 2) {
                                pointer.consume()
                                // A leftward drag moves to the next tab and a rightward drag to
                                // the previous one, clamped to the range 0 to 2.
                                if (dragAmountX < 0 && selectedTabIndex.intValue < 2) selectedTabIndex.intValue++
                                else if (dragAmountX > 0 && selectedTabIndex.intValue > 0) selectedTabIndex.intValue--
                                break
                            }
                        }
                    }
                }
            }, contentAlignment = Alignment.TopStart) {
            // Any tabIndex outside 0 to 2 leaves the Box empty.
            when (tabIndex) {
                0 -> HomeScreen(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 100.dp, bottom = 140.dp),
                    showDialog = showUpdateDialog,
                    updateMessage = updateMessage,
                    onDismiss = onDismissUpdateDialog,
                    shizukuActivated = shizukuActivated,
                    shizukuPermission = shizukuPermission
                )
                1 -> LibraryScreen(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 100.dp, bottom = 140.dp),
                    activated = shizukuActivated,
                    shizukuPermission = shizukuPermission,
                    onCreateNewModule = { navController.navigate(Routes.CREATE_MODULE) },
                    onOpenEnhancement = { navController.navigate(Routes.ENHANCEMENT_LIBRARY) },
                    onOpenDeepPowerSaving = { navController.navigate(Routes.DEEP_POWER_SAVING) }
                )
                2 -> AboutScreen(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 100.dp, bottom = 140.dp),
                    activated = shizukuActivated,
                    shizukuPermission = shizukuPermission,
                    onRefresh = { (context as? MainActivity)?.recreate() }
                )
            }
        }
    }
}
