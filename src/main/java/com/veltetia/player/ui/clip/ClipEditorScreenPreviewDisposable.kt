package com.veltetia.player.ui.clip

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

/**
 * DisposableEffect cleanup that detaches the listener from the preview player and then releases
 * that player.
 */
class ClipEditorScreenPreviewDisposable(
        private val previewPlayer: ExoPlayer,
        private val listener: ClipEditorScreenListener
    ) : DisposableEffectResult {
        override fun dispose() {
            // runCatching drops any exception from either call, so dispose never throws.
            runCatching {
                previewPlayer.removeListener(listener)
                previewPlayer.release()
            }
        }
    }
