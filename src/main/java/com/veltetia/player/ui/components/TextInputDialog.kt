/*
 * Shows a one-line text prompt whose typed value lives in remembered local state, seeded from
 * initial. Confirm passes the trimmed text to onConfirm, while cancel or an outside tap calls
 * onDismiss.
 */
package com.veltetia.player.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.veltetia.player.ui.theme.textPrimary

/**
 * 单行文字输入对话框（新建/重命名歌单、重命名歌曲、移动到第几位）。
 * 内容为空白时不能确定；确定时交出去掉首尾空白的文字。
 */
@Composable
fun TextInputDialog(
    title: String,
    initial: String,
    confirmText: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember has no keys, so the typed text survives recomposition. A later change to initial is
    // ignored while the dialog stays shown.
    var text by remember { mutableStateOf(initial) }
    // Neither button closes the dialog, so the caller must remove it. Because confirm is disabled
    // for blank input, onConfirm never receives an empty string after trimming.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary) },
        text = { OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onConfirm(text.trim()) }, enabled = text.isNotBlank()) { Text(confirmText) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
