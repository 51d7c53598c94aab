/*
 * Holds two building blocks for the deep power saving screen: a stateless row card that pairs an
 * icon, title and description with a switch, and a static card that explains the feature.
 * StrategyCard keeps no state of its own. The caller passes checked and enabled and receives every
 * toggle through onCheckedChange, so saving and applying the choice is the caller's job.
 */
package com.example.kbattery.ui.power

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun StrategyCard(
    title: String,
    description: String,
    icon: ImageVector,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // contentDescription is null, so the icon adds no accessibility label; the title text
            // carries the meaning.
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the texts whatever width the icon and switch leave, so a long
            // description wraps instead of pushing the switch off the card.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
                Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A disabled switch still shows the saved choice
            Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
        }
    }
}

/**
 * Takes no parameters and reads no state. Its text says the master switch applies the selected
 * strategies and that turning it off restores them.
 */
@Composable
fun DeepPowerSavingIntroCard() {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("关于深度省电", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            Text(
                "深度省电直接修改系统设置来减少耗电，需要 Shizuku 授权。开启总开关后，下方选中的策略立即生效；关闭总开关会恢复这些设置。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
