package com.veltetia.player.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectScope

class ReceiverDisposable(
    private val registered: Result<Unit>,
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: VolumeKeyReceiver,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        if (registered.isSuccess) {
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
}
