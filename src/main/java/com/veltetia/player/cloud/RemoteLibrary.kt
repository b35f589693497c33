/*
 * Holds a remote library as data: songs, playlists and an optional playback state.
 */
package com.veltetia.player.cloud

data class RemoteLibrary(
    val songs: List<RemoteSong>,
    val playlists: List<RemotePlaylist>,
    /** 远端播放状态，可能为 null */
    val playbackState: RemotePlaybackState? = null
)
