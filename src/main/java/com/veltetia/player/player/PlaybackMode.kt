/*
 * Lists the four play modes and maps each to media3's shuffle flag and repeat mode; fromOrdinal
 * restores a stored ordinal, where null or an out-of-range value yields LIST_LOOP.
 */
package com.veltetia.player.player

import androidx.media3.common.Player

enum class PlaybackMode {
    SEQUENTIAL,  // 顺序
    LIST_LOOP,   // 列表循环（默认）
    SHUFFLE,     // 随机
    SINGLE_LOOP;

    companion object {
        /**
         * Depends on declaration order: reordering the entries changes what stored ordinals mean,
         * and null maps to index 1.
         */
        fun fromOrdinal(value: Int?): PlaybackMode =
            entries.getOrNull(value ?: 1) ?: LIST_LOOP
    }
}

fun PlaybackMode.applyTo(player: Player) {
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
            player.repeatMode = Player.REPEAT_MODE_ALL
        }

        PlaybackMode.SINGLE_LOOP -> {
            player.shuffleModeEnabled = false
            player.repeatMode = Player.REPEAT_MODE_ONE
        }
    }
}
