/*
 * Renders a settings column with an optional background-image preview and its enable switch,
 * swatches of colours extracted from that background, six theme choices and a row of background
 * action buttons. The class holds state holders, settings objects and callbacks supplied by its
 * creator, and the composable invoke reads them on every recomposition. Each user action writes
 * through backgroundSettings or themeSettings and then calls onBackgroundChanged. The composable
 * only reads backgroundSettingsState and themeState and never assigns them, so what it shows
 * changes only when its creator updates those states.
 */
package com.example.kbattery

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.BackgroundSettingsData
import com.example.kbattery.data.ThemeSettings
import com.example.kbattery.data.ThemeSettingsData
import com.example.kbattery.data.ThemeType

// ── Layout constants ─────────────────────────────────────────────────────────
/** Top spacing above the background preview. */
private val ContentTopPadding = 16.dp
/** Height of the background preview card. */
private val BackgroundCardHeight = 140.dp

/**
 * Stateless holder for the dependencies of one settings column. It is built once with everything
 * the UI reads or calls, so invoke needs no parameters.
 */
internal class AboutScreenContent(
    private val aboutColors: AboutScreenColors,
    private val backgroundBitmap: State<Bitmap?>,
    private val backgroundSettings: BackgroundSettings,
    private val onBackgroundChanged: () -> Unit,
    private val backgroundSettingsState: MutableState<BackgroundSettingsData>,
    private val themeSettings: ThemeSettings,
    private val themeState: MutableState<ThemeSettingsData>,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context
) {

    /**
     * Declared as an operator extension on AnimatedVisibilityScope, so an instance can be called
     * like a function from inside an animated-visibility content block.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Fixed gap at the top. The preview card below exists only while backgroundBitmap
            // holds a non-null bitmap, and reading its value subscribes this composable to later
            // changes.
            Spacer(modifier = Modifier.height(ContentTopPadding))

            // ---- 背景预览 ----
            backgroundBitmap.value?.let { bitmap ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(BackgroundCardHeight)
                        .clip(RoundedCornerShape(16.dp))
                        .background(aboutColors.surface),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Crop scales the bitmap to cover the whole 140dp card while keeping its
                    // aspect ratio and cuts off the overflow. The rounded clip on the enclosing
                    // Box then trims the corners.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "背景预览",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    // Drawn after the image, so it lies on top of it. It goes from 40% black at
                    // the top, through transparent, to 30% black at the bottom, which darkens the
                    // edges where the white label sits.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(
                                        Color.Black.copy(alpha = 0.4f),
                                        Color.Transparent,
                                        Color.Black.copy(alpha = 0.3f)
                                    )
                                )
                            )
                    )
                    // Pinned to the top of the card. SpaceBetween pushes the label to the start
                    // and the switch to the end.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)
                            .align(Alignment.TopStart),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("启用自定义背景", color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        // The switch mirrors the stored setting rather than local state. A toggle
                        // calls toggleBackground and then onBackgroundChanged, and the switch
                        // visibly flips only after the creator writes a new value into
                        // backgroundSettingsState.
                        val backgroundEnabled = backgroundSettingsState.value.isBackgroundEnabled
                        Switch(
                            checked = backgroundEnabled,
                            onCheckedChange = { enabled ->
                                backgroundSettings.toggleBackground(enabled)
                                onBackgroundChanged()
                            }
                        )
                    }
                }
                // Sits inside the let block, so this gap exists only when the preview card is
                // shown.
                Spacer(modifier = Modifier.height(16.dp))
            }

            // ---- 提取的颜色 ----
            backgroundSettingsState.value.extractedPrimaryColor?.let { primaryColor ->
                Row(
                    modifier = Modifier
                        .padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "提取的主题色",
                        color = aboutColors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Medium
                    )
                    // The negative spacing makes neighbouring 26dp circles overlap by 6dp, and
                    // each later circle is drawn over the one before it. The whole swatch row
                    // depends on a non-null primary colour, while the secondary and tertiary
                    // swatches each appear only when their own value is non-null.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy((-6).dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Modifier order matters here. The clip makes the background fill a
                        // circle, and the 2dp surface-coloured border drawn on top keeps
                        // overlapping discs visually apart.
                        Box(modifier = Modifier.size(26.dp).clip(CircleShape).background(Color(primaryColor)).border(2.dp, aboutColors.surface, CircleShape))
                        backgroundSettingsState.value.extractedSecondaryColor?.let {
                            Box(modifier = Modifier.size(26.dp).clip(CircleShape).background(Color(it)).border(2.dp, aboutColors.surface, CircleShape))
                        }
                        backgroundSettingsState.value.extractedTertiaryColor?.let {
                            Box(modifier = Modifier.size(26.dp).clip(CircleShape).background(Color(it)).border(2.dp, aboutColors.surface, CircleShape))
                        }
                    }
                }
            }

            // ---- 主题设置 ----
            Text("主题设置", modifier = Modifier.padding(bottom = 12.dp), color = aboutColors.onSurface, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
            // Each item counts as selected when themeState's current themeType equals its
            // ThemeType, so at most one item is marked. The three colours per item are fixed
            // preview swatches written here and are not read from the theme.
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Every theme item persists its choice through setTheme and then calls the same
                // onBackgroundChanged callback that the background controls use.
                ThemeOptionItem(
                    title = "默认主题", subtitle = "跟随系统设置",
                    selected = themeState.value.themeType == ThemeType.DEFAULT,
                    onClick = { themeSettings.setTheme(ThemeType.DEFAULT); onBackgroundChanged() },
                    colors = listOf(Color(0xFF6750A4), Color(0xFF625B71), Color(0xFF7D5260))
                )
                ThemeOptionItem(
                    title = "浅色主题", subtitle = "明亮的界面风格",
                    selected = themeState.value.themeType == ThemeType.LIGHT,
                    onClick = { themeSettings.setTheme(ThemeType.LIGHT); onBackgroundChanged() },
                    colors = listOf(Color(0xFF6750A4), Color(0xFFFFFFFF), Color(0xFFEADDFF))
                )
                ThemeOptionItem(
                    title = "深色主题", subtitle = "暗色界面风格",
                    selected = themeState.value.themeType == ThemeType.DARK,
                    onClick = { themeSettings.setTheme(ThemeType.DARK); onBackgroundChanged() },
                    colors = listOf(Color(0xFFD0BCFF), Color(0xFF1C1B1F), Color(0xFF4A4458))
                )
                // Of the items that pass highlighted, only this one passes true.
                ThemeOptionItem(
                    title = "零界", subtitle = "赛博朋克风格",
                    selected = themeState.value.themeType == ThemeType.TECH,
                    highlighted = true,
                    onClick = { themeSettings.setTheme(ThemeType.TECH); onBackgroundChanged() },
                    colors = listOf(Color(0xFF00D4FF), Color(0xFF0A0A0F), Color(0xFF00FFB3))
                )
                ThemeOptionItem(
                    title = "元气", subtitle = "少女气息",
                    selected = themeState.value.themeType == ThemeType.VITALITY,
                    highlighted = false,
                    onClick = { themeSettings.setTheme(ThemeType.VITALITY); onBackgroundChanged() },
                    colors = listOf(Color(0xFFFF7B9D), Color(0xFFFFF5F7), Color(0xFFFF9EB5))
                )
                ThemeOptionItem(
                    title = "简序", subtitle = "现代简约风格",
                    selected = themeState.value.themeType == ThemeType.IOS,
                    highlighted = false,
                    onClick = { themeSettings.setTheme(ThemeType.IOS); onBackgroundChanged() },
                    colors = listOf(Color(0xFF007AFF), Color(0xFFFFFFFF), Color(0xFF34C759))
                )
            }

            // Separates the theme list from the background buttons.
            Spacer(modifier = Modifier.height(20.dp))

            // ---- 背景操作按钮 ----
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = { imagePickerLauncher.launch("image/*") },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, aboutColors.outlineVariant.copy(alpha = 0.5f))
                ) {
                    Text("暂时禁用", color = aboutColors.primary.copy(alpha = 0.5f), style = MaterialTheme.typography.bodyMedium)
                }
                // Shown only while a background Uri is stored. Because the value is read here, the
                // button appears or disappears on the next recomposition after the stored setting
                // changes.
                if (backgroundSettingsState.value.backgroundUri != null) {
                    // The background is cleared first, then the creator is notified, and last a
                    // short toast is shown using the context supplied at construction.
                    OutlinedButton(
                        onClick = {
                            backgroundSettings.clearBackground()
                            onBackgroundChanged()
                            Toast.makeText(context, "背景已清除", Toast.LENGTH_SHORT).show()
                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = aboutColors.error
                        ),
                        border = BorderStroke(1.dp, aboutColors.error.copy(alpha = 0.3f))
                    ) {
                        Text("暂时禁用", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    }
}
