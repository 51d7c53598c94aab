/*
 * Holds the app's changelog data and the screen that lists it. Each ChangelogItem becomes a card
 * with its version in bold and one bulleted line per change, in list order. The Scaffold's inner
 * padding keeps the list clear of the BackTopBar.
 */
package com.example.kbattery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 本应用的版本记录，最新版本在前；MainActivity 用第一条提示更新内容
 */
val CHANGELOG = listOf(
    ChangelogItem(
        version = "1.0",
        changes = listOf(
            "主页显示 Shizuku 运行与授权状态",
            "库：直驱供电、全局插帧、电池优化、怪兽模式、动画优化与 DEX 编译",
            "增强库、深度省电与自定义模块",
            "关于：六种主题与自定义背景"
        )
    )
)

@Composable
fun ChangelogScreen(onBackClick: () -> Unit) {
    Scaffold(
        topBar = { BackTopBar("更新日志", onBackClick) }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // No key is given, so items are identified by position and the order of CHANGELOG is
            // the order on screen; an entry with an empty changes list shows only its version.
            items(CHANGELOG) { item ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(item.version, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        // The bullet is added here, so change strings are stored without one.
                        item.changes.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
                    }
                }
            }
        }
    }
}
