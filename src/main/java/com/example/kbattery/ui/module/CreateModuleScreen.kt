/*
 * Builds a form screen for creating a module. Remembered state holders keep the name, author,
 * description, tag list, pending tag text and two script strings, and each is handed to a section
 * inside a scrolling LazyColumn below a translucent top bar. The text fields get plain values plus
 * change lambdas, while the tag list, the script holders and the visibility flag are passed as
 * shared objects that sections can both read and write. The button row gets the same holders and
 * either passes the collected input to onCreateModule or runs onBack.
 */
package com.example.kbattery.ui.module

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Main Composable
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateModuleScreen(
    onBack: () -> Unit,
    onCreateModule: (String, String, String, List<String>, String, String) -> Unit
) {
    // 用于编辑的状态变量
    val moduleName = remember { mutableStateOf("") }
    val authorName = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    // The same snapshot list instance goes to both the tag section and the button row, so any
    // change made through one is seen by the other and triggers recomposition.
    val tags = remember { mutableStateListOf<String>() }
    // Delegated var, so the tag section gets a plain String plus a setter. It is never given to
    // the button row, so text typed but not yet added to tags never reaches onCreateModule.
    var currentTag by remember { mutableStateOf("") }
    // Unlike the info fields, the two script holders are passed whole to the script card and to
    // the button row, so both read and write the same MutableState objects.
    val enableScript = remember { mutableStateOf("") }
    val disableScript = remember { mutableStateOf("") }

    // 卡片是否可见，进入界面后置为 true
    val cardsVisible = remember { mutableStateOf(false) }

    // The Unit key never changes, so this runs once when the screen enters composition and flips
    // the flag after the first composition has used false. Later recompositions do not rerun it.
    LaunchedEffect(Unit) {
        cardsVisible.value = true
    }

    // Transparent, so the wrapper's background image shows behind the form.
    Scaffold(
        containerColor = Color.Transparent,
        topBar = {
            TopAppBar(
                title = { ModuleTopBarTitle() },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f))
                    ) {
                        ModuleBackIcon()
                    }
                },
                actions = { ModuleTopBarActions() },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.8f)
                )
            )
        }
    ) { innerPadding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each section is its own item, so LazyColumn composes only those in or near view, 16
            // dp apart.
            item {
                ModuleSectionHeader()
            }
            item {
                // The values are read inside this item lambda, so each keystroke recomposes this
                // item with the new text.
                ModuleInfoFields(
                    cardsVisible = cardsVisible,
                    moduleName = moduleName.value,
                    onModuleNameChange = { moduleName.value = it },
                    authorName = authorName.value,
                    onAuthorNameChange = { authorName.value = it },
                    description = description.value,
                    onDescriptionChange = { description.value = it }
                )
            }
            item {
                ModuleTagsSection(
                    cardsVisible = cardsVisible,
                    tags = tags,
                    currentTag = currentTag,
                    onCurrentTagChange = { currentTag = it }
                )
            }
            item {
                // with(...) calls Content() with the new item as receiver. A fresh instance is
                // built on each recomposition of this item, but its state survives because the
                // holders come from remember above.
                with(CreateModuleCard3Item(
                    cardsVisible = cardsVisible,
                    enableScript = enableScript,
                    disableScript = disableScript
                )) { Content() }
            }
            item {
                ModuleNotice()
            }
            item {
                // The row gets the field holders and reads them on click, so onCreateModule is
                // called with whatever was typed at that moment.
                with(CreateModuleButtonRowItem(
                    onBack = onBack,
                    onCreateModule = onCreateModule,
                    cardsVisible = cardsVisible,
                    moduleName = moduleName,
                    authorName = authorName,
                    description = description,
                    tags = tags,
                    enableScript = enableScript,
                    disableScript = disableScript
                )) { Content() }
            }
            item {
                // Last item, so it shows only after scrolling past the button row.
                ModuleFooter()
            }
        }
    }
}
