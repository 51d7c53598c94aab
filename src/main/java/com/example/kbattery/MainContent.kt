/*
 * Draws the main screen as layers in one Box: the optional custom background image, the selected
 * tab's content, a title row with a changelog button, and the bottom navigation bar. The selected
 * tab index is saved across configuration changes and shared between the bar and TabContent, so
 * either one can switch tabs. Later children of the Box draw above earlier ones, which is why the
 * title row and the bar come after the content.
 */
package com.example.kbattery

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.example.kbattery.data.BackgroundSettingsData

/**
 * The order sets each tab's index: Home is 0 and is selected at start, Library is 1, and About is
 * 2.
 */
private val tabs = listOf(BottomBarTab.Home, BottomBarTab.Library, BottomBarTab.About)

/**
 * 主界面：背景、顶部标题（进入更新日志）、三个标签页与底部导航栏
 */
@Composable
fun MainContent(
    navController: NavHostController,
    modifier: Modifier,
    bgSettings: BackgroundSettingsData,
    backgroundBitmap: Bitmap?,
    shizukuActivated: Boolean,
    shizukuPermission: Boolean,
    showUpdateDialog: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    onDismissUpdateDialog: () -> Unit
) {
    // The bottom bar and the edge swipe in TabContent share this one index.
    val selectedTabIndex = rememberSaveable { mutableIntStateOf(0) }
    val context = LocalContext.current
    Box(modifier = modifier) {
        BackgroundImage(bgSettings, backgroundBitmap)
        // TabContent is called with the current index; because intValue is read here, the Box
        // recomposes whenever the tab changes.
        TabContent(
            selectedTabIndex, showUpdateDialog, updateMessage, onDismissUpdateDialog,
            shizukuActivated, shizukuPermission, navController, context
        )(selectedTabIndex.intValue)
        // The title row hides the tab content that scrolls under it and keeps its taps, as the bottom bar does.
        Row(
            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.background).pointerInput(Unit) {}
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all the width the icon button leaves free, which pushes
            // the button to the end of the row.
            Text(
                stringResource(R.string.app_name),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground
            )
            // Pushes the changelog route onto the back stack; going back returns here with the
            // saved tab index.
            IconButton(onClick = { navController.navigate(Routes.CHANGELOG) }) {
                Icon(Icons.Default.History, contentDescription = "更新日志", tint = MaterialTheme.colorScheme.onBackground)
            }
        }
        // Aligned to the bottom of the Box and drawn last, so the bar sits above the tab content.
        NavigationBar(modifier = Modifier.align(Alignment.BottomCenter)) {
            tabs.forEachIndexed { index, tab ->
                NavigationBarItem(
                    selected = selectedTabIndex.intValue == index,
                    onClick = { selectedTabIndex.intValue = index },
                    icon = { Icon(tab.icon, contentDescription = null, tint = tab.color) },
                    label = { Text(tab.title) }
                )
            }
        }
    }
}

/**
 * 启用自定义背景且图片已加载时铺满显示
 */
@Composable
fun BackgroundImage(bgSettings: BackgroundSettingsData, backgroundBitmap: Bitmap?) {
    // Both conditions must hold; if the background is disabled or the bitmap is still null,
    // nothing is drawn and the plain background color from the modifier shows.
    if (bgSettings.isBackgroundEnabled && backgroundBitmap != null) {
        // Crop keeps the aspect ratio while filling the whole area, cutting off whatever overflows
        // at the edges.
        Image(
            bitmap = backgroundBitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
