/*
 * Composes the About page: the Shizuku status card, a refresh button and the background and theme
 * settings block. The background preview is loaded asynchronously by produceState, keyed on
 * previewVersion; both the image picker and the settings content bump that counter after a change,
 * so the bitmap is read again. The settings block is an AboutScreenContent object built on every
 * recomposition and invoked inside the scrolling column.
 */
package com.example.kbattery

import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.kbattery.data.BackgroundSettings
import com.example.kbattery.data.ThemeSettings
import kotlinx.coroutines.launch

/**
 * 关于页：Shizuku 状态、刷新，以及背景与主题设置
 */
@Composable
fun AboutScreen(
    modifier: Modifier,
    contentPadding: PaddingValues,
    activated: Boolean,
    shizukuPermission: Boolean,
    onRefresh: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both getInstance calls run on every recomposition; they are not wrapped in remember.
    val backgroundSettings = BackgroundSettings.getInstance(context)
    val themeSettings = ThemeSettings.getInstance(context)
    // Bumped after every background change so the preview is decoded again.
    var previewVersion by remember { mutableIntStateOf(0) }
    // Starts at null, so the first frame has no preview. produceState restarts its block whenever
    // previewVersion changes, e.g. 0 to 1 after a successful pick, and the new bitmap replaces the
    // old one.
    val backgroundBitmap = produceState<Bitmap?>(null, previewVersion) {
        value = backgroundSettings.getBackgroundBitmap()
    }
    // GetContent delivers null when the user leaves the picker without choosing; then no coroutine
    // is launched. setBackground returns a Result, and only a success bumps the preview.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            backgroundSettings.setBackground(uri)
                .onSuccess { previewVersion++ }
                .onFailure { Toast.makeText(context, "设置背景失败: ${it.message}", Toast.LENGTH_SHORT).show() }
        }
    }
    // onBackgroundChanged gives the settings content the same refresh path the picker uses; the
    // context passed in is the one the Toasts above use.
    val content = AboutScreenContent(
        aboutColors = AboutScreenColors(MaterialTheme.colorScheme),
        backgroundBitmap = backgroundBitmap,
        backgroundSettings = backgroundSettings,
        onBackgroundChanged = { previewVersion++ },
        backgroundSettingsState = backgroundSettings.currentSettings,
        themeSettings = themeSettings,
        themeState = themeSettings.currentTheme,
        imagePickerLauncher = imagePickerLauncher,
        context = context
    )
    // verticalScroll comes before both paddings, so the padding scrolls along with the content
    // instead of staying fixed.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(contentPadding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Shows only the two flags passed in; onRefresh is the only way this page asks for them to
        // be read again.
        ShizukuStatusCard(activated, shizukuPermission)
        Button(onClick = onRefresh) { Text("刷新") }
        Text("背景设置", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onBackground)
        AnimatedVisibility(visible = true) {
            // with(content) makes the content object the receiver, so invoke() is its own
            // composable invoke, called inside this column scope.
            with(content) { invoke() }
        }
    }
}
