/*
 * Renders one module as a Material 3 card with four parts: a title row holding the name, an author
 * chip, and hand-drawn share and delete buttons; a two-line description; a row of tag and size
 * chips; and an enable switch. ModuleCard holds no state of its own. Every visible value comes
 * from the ModuleItem and the current theme, and every user action goes straight to the caller's
 * onToggle, onShare or onDelete lambdas. Theme colours and their alpha variants are cached with
 * remember, and the byte count becomes a B/KB/MB label through formatFileSize. Shapes and the
 * number formatter are file-level values, so all cards share the same instances.
 */
package com.example.kbattery.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.kbattery.data.ModuleItem

import java.text.DecimalFormat
import kotlin.math.cos
import kotlin.math.sin

/**
 * Used by every formatFileSize call. The pattern prints at most two decimals and drops trailing
 * zeros, so 1.50 prints as 1.5 and 1.00 as 1. The decimal separator follows the default locale.
 */
private val fileSizeFormat = DecimalFormat("#.##")

// 形状常量 - 缓存以复用
private val cardShape = RoundedCornerShape(16.dp)
private val tagShape = RoundedCornerShape(10.dp)
private val authorTagShape = RoundedCornerShape(8.dp)
/**
 * Side length of both Canvas icons. The share icon's geometry is all derived from this size, while
 * the delete icon also uses a few fixed pixel offsets that do not scale with it.
 */
private val iconSize = 18.dp
private val iconButtonShape = RoundedCornerShape(12.dp)

/**
 * The switch position reads module.isEnabled, so it only moves once the caller passes in an
 * updated ModuleItem. backgroundAlpha only affects the card surface, defaulting to 0.95.
 */
@Composable
fun ModuleCard(
    module: ModuleItem,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
    backgroundAlpha: Float = 0.95f
) {
    // 缓存颜色引用，避免重复读取
    val colors = MaterialTheme.colorScheme
    // Each cached colour is keyed on the colour scheme object, so it is read again whenever the
    // theme supplies a different scheme instance.
    val onSurface = remember(colors) { colors.onSurface }
    val onSurfaceVariant = remember(colors) { colors.onSurfaceVariant }
    val primary = remember(colors) { colors.primary }
    val primaryContainer = remember(colors) { colors.primaryContainer }
    val onPrimaryContainer = remember(colors) { colors.onPrimaryContainer }
    val secondaryContainer = remember(colors) { colors.secondaryContainer }
    val onSecondaryContainer = remember(colors) { colors.onSecondaryContainer }
    val tertiaryContainer = remember(colors) { colors.tertiaryContainer }
    val onTertiaryContainer = remember(colors) { colors.onTertiaryContainer }
    val error = remember(colors) { colors.error }
    val errorContainer = remember(colors) { colors.errorContainer }
    val outline = remember(colors) { colors.outline }
    val surfaceVariant = remember(colors) { colors.surfaceVariant }
    val surface = remember(colors) { colors.surface }

    // Fixed at zero, so the card is flat and stands apart from its background only through
    // backgroundColor.
    val elevation = 0f
    
    // 缓存背景色
    val backgroundColor = remember(surface, backgroundAlpha) {
        // Keyed on both surface and backgroundAlpha, so changing either one yields a new colour on
        // the next recomposition.
        surface.copy(alpha = backgroundAlpha)
    }
    
    // 缓存格式化的文件大小
    val formattedFileSize = remember(module.fileSize) { formatFileSize(module.fileSize) }
    
    // 缓存颜色变体
    val shareButtonContainerColor = remember(primaryContainer) { primaryContainer.copy(alpha = 0.3f) }
    // Button backgrounds use 30% of their container colours, the author chip 60%, and the tag and
    // size chips 50%, so the translucent card still shows through.
    val deleteButtonContainerColor = remember(errorContainer) { errorContainer.copy(alpha = 0.3f) }
    val authorTagColor = remember(primaryContainer) { primaryContainer.copy(alpha = 0.6f) }
    val tagColor = remember(secondaryContainer) { secondaryContainer.copy(alpha = 0.5f) }
    val sizeTagColor = remember(tertiaryContainer) { tertiaryContainer.copy(alpha = 0.5f) }

    // The card's click handler is empty, so only the two buttons and the switch respond to taps.
    Card(
        onClick = { },
        modifier = modifier.fillMaxWidth(),
        shape = cardShape,
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = elevation.dp
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 标题区域
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives this column all width left over after the button row, so a long
                // name narrows the column instead of pushing the buttons out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = module.name,
                        color = onSurface,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(
                            shape = authorTagShape,
                            color = authorTagColor
                        ) {
                            // Author text is the second '|'-separated segment of the description,
                            // trimmed. For example, "Speed | Dev | v2" gives "Dev". A description
                            // with no '|', including an empty one, splits into a single part and
                            // shows "Unknown".
                            Text(
                                text = module.description.let { desc ->
                                    val parts = desc.split("|")
                                    if (parts.size > 1) parts[1].trim() else "Unknown"
                                },
                                color = onPrimaryContainer,
                                maxLines = 1,
                                style = MaterialTheme.typography.labelMedium,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // clip runs before background so the tinted fill is cut to the rounded
                    // iconButtonShape rather than drawn as a square.
                    IconButton(
                        onClick = onShare,
                        modifier = Modifier
                            .wrapContentSize()
                            .clip(iconButtonShape)
                            .background(shareButtonContainerColor)
                    ) {
                        // 分享图标
                        Canvas(modifier = Modifier.size(iconSize)) {
                            val strokeWidth = 2.0f
                            // Radius is a third of the shorter canvas side. For a 54 px canvas:
                            // radius 18, centre dot radius 6, outer dots radius 4.5.
                            val radius = size.minDimension / 3f
                            // 绘制中心点
                            drawCircle(
                                color = primary,
                                radius = radius / 3f,
                                center = Offset(size.width / 2, size.height / 2)
                            )
                            // 绘制周围三个点
                            drawCircle(
                                color = primary,
                                radius = radius / 4f,
                                center = Offset(size.width / 2, size.height / 2 - radius)
                            )
                            // Outer dots sit 120 degrees apart: one straight up, the other two
                            // offset by sin(π/3) ≈ 0.866 horizontally and cos(π/3) = 0.5 downward.
                            // With radius 18 this places the lower dots about 15.6 px left or
                            // right and 9 px below the centre.
                            drawCircle(
                                color = primary,
                                radius = radius / 4f,
                                center = Offset(
                                    size.width / 2 - radius * sin(Math.PI / 3f).toFloat(),
                                    size.height / 2 + radius * cos(Math.PI / 3f).toFloat()
                                )
                            )
                            drawCircle(
                                color = primary,
                                radius = radius / 4f,
                                center = Offset(
                                    size.width / 2 + radius * sin(Math.PI / 3f).toFloat(),
                                    size.height / 2 + radius * cos(Math.PI / 3f).toFloat()
                                )
                            )
                            // 绘制连接线
                            drawLine(
                                color = primary,
                                start = Offset(size.width / 2, size.height / 2),
                                end = Offset(size.width / 2, size.height / 2 - radius),
                                strokeWidth = strokeWidth
                            )
                            // Each spoke ends exactly on a dot centre, so changing a dot's offset
                            // formula requires changing its matching line.
                            drawLine(
                                color = primary,
                                start = Offset(size.width / 2, size.height / 2),
                                end = Offset(
                                    size.width / 2 - radius * sin(Math.PI / 3f).toFloat(),
                                    size.height / 2 + radius * cos(Math.PI / 3f).toFloat()
                                ),
                                strokeWidth = strokeWidth
                            )
                            drawLine(
                                color = primary,
                                start = Offset(size.width / 2, size.height / 2),
                                end = Offset(
                                    size.width / 2 + radius * sin(Math.PI / 3f).toFloat(),
                                    size.height / 2 + radius * cos(Math.PI / 3f).toFloat()
                                ),
                                strokeWidth = strokeWidth
                            )
                        }
                    }
                    IconButton(
                        onClick = onDelete,
                        modifier = Modifier
                            .wrapContentSize()
                            .clip(iconButtonShape)
                            .background(deleteButtonContainerColor)
                    ) {
                        // 删除图标
                        Canvas(modifier = Modifier.size(iconSize)) {
                            // The bin spans the middle half of the width. The lid is at one third
                            // of the height, and the body is a stroked rectangle from one third to
                            // two thirds of the height.
                            val strokeWidth = 2.0f
                            // 绘制垃圾桶顶部
                            drawLine(
                                color = error,
                                start = Offset(size.width / 4, size.height / 3),
                                end = Offset(size.width / 4 * 3, size.height / 3),
                                strokeWidth = strokeWidth
                            )
                            // Handle drawn 3 px above the lid and 4 px wide using raw pixel
                            // values, so its size stays the same whatever iconSize is.
                            drawLine(
                                color = error,
                                start = Offset(size.width / 2 - 2, size.height / 3 - 3),
                                end = Offset(size.width / 2 + 2, size.height / 3 - 3),
                                strokeWidth = strokeWidth
                            )
                            // 绘制垃圾桶主体
                            drawRect(
                                color = error,
                                topLeft = Offset(size.width / 4, size.height / 3),
                                size = Size(size.width / 2, size.height / 3),
                                style = Stroke(width = strokeWidth)
                            )
                            // 绘制垂直线
                            drawLine(
                                color = error,
                                start = Offset(size.width / 2, size.height / 3 + size.height / 4),
                                end = Offset(size.width / 2, size.height / 3 + size.height / 3 - 4),
                                strokeWidth = strokeWidth
                            )
                        }
                    }
                }
            }

            // The description below shows the whole raw string, '|' segments included, or the
            // placeholder when empty. It is capped at two lines.
            Spacer(modifier = Modifier.height(12.dp))

            // 描述区域
            Text(
                text = module.description.ifEmpty { "暂无描述" },
                color = onSurfaceVariant,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 标签和开关区域
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With no tags, this inner row is skipped entirely and the size chip starts
                    // the chip row.
                    if (module.tags.isNotEmpty()) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only the first three tags are shown; the rest are silently left out.
                            module.tags.take(3).forEach { tag ->
                                Surface(
                                    shape = tagShape,
                                    color = tagColor
                                ) {
                                    Text(
                                        text = tag,
                                        color = onSecondaryContainer,
                                        style = MaterialTheme.typography.labelMedium,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                                    )
                                }
                            }
                        }
                    }
                    
                    // Always shown, so a module reporting zero bytes still displays "0 B".
                    Surface(
                        shape = tagShape,
                        color = sizeTagColor
                    ) {
                        Text(
                            text = formattedFileSize,
                            color = onTertiaryContainer,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    }
                }

                // onToggle receives the requested new state. The switch itself does not flip until
                // module.isEnabled changes.
                Switch(
                    checked = module.isEnabled,
                    onCheckedChange = onToggle,
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = primary,
                        checkedTrackColor = primaryContainer,
                        uncheckedThumbColor = outline,
                        uncheckedTrackColor = surfaceVariant
                    )
                )
            }
        }
    }
}

/**
 * Uses 1024-based units and picks the unit by threshold. For example, 500 gives "500 B", 1536
 * gives "1.5 KB", and 2621440 gives "2.5 MB".
 */
private fun formatFileSize(size: Long): String {
    // There is no tier above MB, so very large sizes print as large MB values, such as 2048 MB for
    // 2 GiB.
    return when {
        // Zero and negative values also take this branch, printing the raw number with "B".
        size < 1024 -> "$size B"
        // Values just under 1 MiB can round up within the KB unit. For example, 1048575 / 1024 ≈
        // 1023.999, which formats as "1024 KB" rather than switching to MB.
        size < 1024 * 1024 -> "${fileSizeFormat.format(size / 1024.0)} KB"
        else -> "${fileSizeFormat.format(size / (1024.0 * 1024.0))} MB"
    }
}
