/*
 * Renders the two-button row at the bottom of the create-module form: a text button that calls
 * onBack and a primary button that submits the form. The class keeps references to state holders
 * owned by its caller, so reading their values inside Content subscribes the row to recomposition
 * whenever a field changes, which keeps the enabled flag current. On click, the submit callback
 * reads the states at that moment, checks the name and author again, trims the strings and passes
 * a new list built from tags.
 */
package com.example.kbattery.ui.module

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Row with the back button and the create button of the create-module screen.
 * The create button is enabled only when module name and author are not blank.
 */
class CreateModuleButtonRow(
    private val onBack: () -> Unit,
    private val onCreateModule: (
        name: String,
        author: String,
        description: String,
        tags: List<String>,
        enableScript: String,
        disableScript: String
    ) -> Unit,
    private val tags: SnapshotStateList<String>,
    private val moduleName: MutableState<String>,
    private val authorName: MutableState<String>,
    private val description: MutableState<String>,
    private val enableScript: MutableState<String>,
    private val disableScript: MutableState<String>
) {
    /**
     * Content is an extension on AnimatedVisibilityScope, so it can only be called from inside an
     * AnimatedVisibility content block, as CreateModuleButtonRowItem does.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Both buttons use weight(1f), so each takes half of the width left after the 14.dp
            // gap.
            TextButton(
                onClick = onBack,
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp)
                    .clip(RoundedCornerShape(14.dp)),
                colors = ButtonDefaults.textButtonColors(
                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                )
            ) {
                Text(
                    "ь╖иьЖМ",
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Keyed only on onCreateModule, remember keeps the same lambda across recompositions
            // and builds a new one only when that callback changes. The lambda still sees current
            // text because it reads .value from the state holders when clicked, not values
            // captured during composition.
            remember(onCreateModule) {
                {
                    // This repeats the enabled condition, so a click that arrives while either
                    // field is blank does nothing. Trimming happens only after the blank check: a
                    // name of "  demo " with author "x" passes and is sent as "demo" and "x".
                    if (moduleName.value.isNotBlank() && authorName.value.isNotBlank()) {
                        onCreateModule(
                            moduleName.value.trim(),
                            authorName.value.trim(),
                            description.value.trim(),
                            tags.toList(),
                            enableScript.value.trim(),
                            disableScript.value.trim()
                        )
                    }
                }
            }.let { onClickCallback ->
                Button(
                    onClick = onClickCallback,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = moduleName.value.isNotBlank() && authorName.value.isNotBlank(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    Text("ы│Аъ▓╜ ьаБьЪй", fontWeight = FontWeight.Black)
                }
            }
        }
    }
}
