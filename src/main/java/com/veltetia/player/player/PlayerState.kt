/*
 * Holds one immutable snapshot of player connection, playback progress, mode, playlist and clip
 * bounds.
 */
package com.veltetia.player.player

/**
 * Defaults describe a disconnected, idle player in list-loop mode with no media or playlist.
 */
data class PlayerState(
    val connected: Boolean = false,
    val isPlaying: Boolean = false,
    val currentMediaId: String? = null,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playMode: PlaybackMode = PlaybackMode.LIST_LOOP,
    val currentPlaylistId: Long? = null,
    val clipStartMs: Long = 0L,
    val clipEndMs: Long = -1L
)
