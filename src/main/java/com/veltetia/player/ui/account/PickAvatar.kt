package com.veltetia.player.ui.account

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun pickAvatar(uri: Uri, context: Context, avatarData: MutableState<String>, localAvatar: MutableState<ImageBitmap?>, message: MutableState<String>, isError: MutableState<Boolean>) {
    // Decoding runs off the main thread; any exception becomes null, so a bad image shows the
    // message instead of crashing.
    val result = withContext(Dispatchers.IO) { runCatching { uri.toAvatarDataUri(context) }.getOrNull() }
    if (result != null) {
        // First is the string sent on save; second is the preview bitmap.
        avatarData.value = result.first
        localAvatar.value = result.second.asImageBitmap()
        message.value = ""
    } else {
        isError.value = true
        message.value = "图片读取失败，请换一张试试"
    }
}
