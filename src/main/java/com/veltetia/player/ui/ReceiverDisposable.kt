/*
 * Compose effect cleanup that unregisters the volume receiver when the effect leaves.
 */
package com.veltetia.player.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

class ReceiverDisposable(
    private val registered: Result<Unit>,
    private val context: Context,
    private val receiver: VolumeKeyReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // Skips a failed registration; runCatching swallows unregister errors.
        if (registered.isSuccess) {
            runCatching { context.unregisterReceiver(receiver) }
        }
    }
}
