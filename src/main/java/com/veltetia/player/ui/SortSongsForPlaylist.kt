package com.veltetia.player.ui

import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.sortedForPlaylist

fun AppViewModel.sortSongsForPlaylist(
    songs: List<SongEntity>,
    playlists: List<PlaylistEntity>,
    playlistId: Long?
): List<SongEntity> {
    // With no playlist, the input list is returned in its given order.
    if (playlistId == null) return songs
    val pl = playlists.firstOrNull { it.id == playlistId }
    // Sort type 0 is used when the playlist is not found
    return songs.sortedForPlaylist(pl?.sortType ?: 0)
}
