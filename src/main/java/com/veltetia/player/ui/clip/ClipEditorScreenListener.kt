/*
 * Mirrors a player's state into two Compose states. The playing flag follows every isPlaying
 * change, and reaching the end also clears the preview flag.
 */
package com.veltetia.player.ui.clip

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

class ClipEditorScreenListener(
        private val isActuallyPlaying: MutableState<Boolean>,
        private val isPreviewActive: MutableState<Boolean>
    ) : Player.Listener {
        /**
         * STATE_ENDED is the only place this listener resets isPreviewActive.
         */
        override fun onPlaybackStateChanged(state: Int) {
            if (state == Player.STATE_ENDED) {
                isPreviewActive.value = false
                isActuallyPlaying.value = false
            }
        }
        override fun onIsPlayingChanged(playing: Boolean) {
            isActuallyPlaying.value = playing
        }
    }
