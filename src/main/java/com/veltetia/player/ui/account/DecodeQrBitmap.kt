package com.veltetia.player.ui.account

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.asImageBitmap
import java.net.URL

private suspend fun decodeQrBitmap(raw: String) = runCatching {
    val bytes = when {
        // The payload after "base64," is decoded.
        raw.startsWith("data:image") -> Base64.decode(raw.substringAfter("base64,"), Base64.DEFAULT)
        // The "http" prefix also matches https.
        raw.startsWith("http") -> URL(raw).openConnection().apply { connectTimeout = 10_000; readTimeout = 10_000 }.inputStream.use { it.readBytes() }
        else -> return@runCatching null
    }
    // Other prefixes and undecodable bytes yield null.
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
}.getOrNull()
