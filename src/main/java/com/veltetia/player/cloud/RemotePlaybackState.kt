/*
 * Remote playback snapshot whose playlist and song are referenced by nullable uuid strings.
 */
package com.veltetia.player.cloud

data class RemotePlaybackState(
    val playlistUuid: String?,
    val songUuid: String?,
    val positionMs: Long,
    val playMode: Int,
    val volume: Int
)
