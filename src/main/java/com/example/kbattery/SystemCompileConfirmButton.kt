package com.example.kbattery

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SystemCompileConfirmButton(val showSystemCompileDialog: MutableState<Boolean>, val compileOutputList: MutableState<List<String>>, val commandOutputTitle: MutableState<String>, val showCommandOutput: MutableState<Boolean>, val context: Context) {
    @Composable
    operator fun invoke() {
        // Hides the dialog before starting the compile. The callback ignores the success flag and
        // shows only the message as a short toast.
        TextButton(onClick = { showSystemCompileDialog.value = false; libraryScreenExecuteSystemCompile(compileOutputList, commandOutputTitle, showCommandOutput) { success, message -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show() } }, content = { Text("确定") })
    }
}
