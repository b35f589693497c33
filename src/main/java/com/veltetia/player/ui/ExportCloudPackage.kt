package com.veltetia.player.ui

import java.io.File

suspend fun AppViewModel.exportCloudPackage(onReady: (File) -> Unit) {
    // Any exception from assigning UUIDs or exporting becomes a user message. onReady runs only on
    // success.
    runCatching {
        val songs = songRepo.ensureSyncUuids()
        val playlists = playlistRepo.ensureSyncUuids()
        val pb = cloudPlayback(songs, playlists)
        cloudClient.exportPackage(
            songs,
            playlists,
            pb.state,
            pb.songUuid,
            pb.playlistUuid
        ) { pid -> orderedPlaylistSongs(pid) }
    }.onSuccess { onReady(it) }.onFailure { e ->
        cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
    }
}
