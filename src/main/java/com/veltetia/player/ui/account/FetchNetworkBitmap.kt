package com.veltetia.player.ui.account

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

/**
 * Null on any failure, including a body that does not decode as an image.
 */
private suspend fun fetchNetworkBitmap(url: String) = runCatching {
    (URL(url).openConnection() as HttpURLConnection).apply {
        // Ten-second limits keep a stalled server from hanging the call.
        connectTimeout = 10_000
        readTimeout = 10_000
        instanceFollowRedirects = true
    }.inputStream.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
}.getOrNull()
