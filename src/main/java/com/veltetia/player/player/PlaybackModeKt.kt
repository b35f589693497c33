@file:JvmName("PlaybackModeKt")

package com.veltetia.player.player

import androidx.media3.common.Player

fun PlaybackMode.applyTo(player: Player) {
    // Every branch sets both shuffle and repeat mode, so no state carries over from the previous
    // mode.
    when (this) {
        PlaybackMode.SEQUENTIAL -> {
            player.shuffleModeEnabled = false
            player.repeatMode = Player.REPEAT_MODE_OFF
        }

        PlaybackMode.LIST_LOOP -> {
            player.shuffleModeEnabled = false
            player.repeatMode = Player.REPEAT_MODE_ALL
        }

        PlaybackMode.SHUFFLE -> {
            player.shuffleModeEnabled = true
            // With shuffle on, the queue repeats instead of stopping after the last item.
            player.repeatMode = Player.REPEAT_MODE_ALL
        }

        PlaybackMode.SINGLE_LOOP -> {
            player.shuffleModeEnabled = false
            player.repeatMode = Player.REPEAT_MODE_ONE
        }
    }
}
