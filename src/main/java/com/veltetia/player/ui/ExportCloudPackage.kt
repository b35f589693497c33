package com.veltetia.player.ui

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** 导出备份包：本机歌曲文件、歌单与播放状态打成一个 zip；onReady 拿到文件（分享或保存）。 */
fun AppViewModel.exportCloudPackage(onReady: (File) -> Unit): Job = viewModelScope.launch {
    cloudClient.setBusy(true)
    // Any exception from assigning UUIDs or exporting becomes a user message. onReady runs only on
    // success.
    runCatching {
        cloudClient.setMessage("正在打包…")
        val songs = songRepo.ensureSyncUuids()
        val playlists = playlistRepo.ensureSyncUuids()
        // With no songs and no playlists, no file is written and onReady is never called.
        if (songs.isEmpty() && playlists.isEmpty()) {
            cloudClient.setMessage("没有可打包内容")
            return@runCatching
        }
        val pb = cloudPlayback(songs, playlists)
        val file = cloudClient.exportPackage(
            songs,
            playlists,
            pb.state,
            pb.songUuid,
            pb.playlistUuid
        ) { pid -> orderedPlaylistSongs(pid) }
        cloudClient.setMessage("已打包 ${file.name}")
        onReady(file)
    }.onFailure { e ->
        cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
    }
    cloudClient.setBusy(false)
}
