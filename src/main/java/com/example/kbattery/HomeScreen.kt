/*
 * Draws the home page: a padded column holding the Shizuku status card, plus an update-notes
 * dialog shown while showDialog is true. The caller owns both MutableStates and the onDismiss
 * callback. Both the 知道了 button and an outside tap only call onDismiss, and this screen never
 * clears showDialog itself.
 */
package com.example.kbattery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 主页：Shizuku 运行与授权状态；新版本首次打开时显示更新内容
 */
@Composable
fun HomeScreen(
    modifier: Modifier,
    contentPadding: PaddingValues,
    showDialog: MutableState<Boolean>,
    updateMessage: MutableState<String>,
    onDismiss: () -> Unit,
    shizukuActivated: Boolean,
    shizukuPermission: Boolean
) {
    Column(
        modifier = modifier.padding(contentPadding).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The same card is drawn on the about page, so any change to its layout shows in both
        // places.
        ShizukuStatusCard(shizukuActivated, shizukuPermission)
    }
    // Reading showDialog.value subscribes this composable, so the dialog appears or disappears on
    // the next recomposition after the caller changes it.
    if (showDialog.value) {
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text("更新内容") },
            text = { Text(updateMessage.value) },
            confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } }
        )
    }
}

/**
 * Shizuku 状态卡片，主页和关于页共用
 */
@Composable
fun ShizukuStatusCard(activated: Boolean, permission: Boolean) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Shizuku", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // Each flag picks one of two fixed lines. For example, activated=false with
            // permission=true shows Shizuku 未运行 and then 已授权.
            Text(if (activated) "Shizuku 运行中" else "Shizuku 未运行")
            Text(if (permission) "已授权" else "未授权")
        }
    }
}
