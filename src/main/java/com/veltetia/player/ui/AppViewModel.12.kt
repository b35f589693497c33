package com.veltetia.player.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import java.io.File
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val songRepo = SongRepository(db.songRepoDao())
    private val playlistRepo = PlaylistRepository(db.playlistRepoDao())
    private val cloudClient = CloudClient(application)

    fun backupPlaylist(id: Long) = viewModelScope.launch {
        runCatching {
            // Songs and playlists both get their sync UUIDs before anything is read for upload, so
            // the backed-up playlist and songs carry them.
            songRepo.ensureSyncUuids()
            val playlists = playlistRepo.ensureSyncUuids()
            // first throws when no playlist has this id; onFailure turns that into the failure
            // message instead of crashing the coroutine.
            val playlist = playlists.first { it.id == id }
            val songs = orderedPlaylistSongs(id)
            cloudClient.backupPlaylist(playlist, songs)
            cloudClient.setMessage("列表「${playlist.name}」已备份到云端")
        }.onFailure { cloudClient.setMessage("失败：" + cloudClient.userMessage(it)) }
    }

    fun syncPlaylist(id: Long) = startPlaylistSync(id)

    fun exportCloudPackage(onReady: (File) -> Unit) = viewModelScope.launch {
        runCatching {
            cloudClient.setBusy(true)
            cloudClient.setMessage("正在打包…")
            songRepo.ensureSyncUuids()
            playlistRepo.ensureSyncUuids()
            val songs = dbRepo.allSongsList()
            val refs = dbRepo.allPlaylistRefs()
            // With no songs and no playlist refs, no file is written and onReady is never called.
            if (songs.isEmpty() && refs.isEmpty()) {
                cloudClient.setMessage("没有可打包内容")
                return@launch
            }
            val file = cloudClient.exportCloudPackage(songs, refs)
            cloudClient.setMessage("已打包 ${file.name}")
            onReady(file)
        }.onFailure { cloudClient.setMessage("失败：" + cloudClient.userMessage(it)) }
        .also { cloudClient.setBusy(false) }
    }

    fun importCloudPackage(uri: Uri) = viewModelScope.launch {
        runCatching {
            // The imported library is merged into the local one, not swapped in.
            val remote = cloudClient.importPackage(uri)
            applyRemoteLibrary(remote)
            cloudClient.setMessage("备份已导入并合并到本机曲库")
        }.onFailure { cloudClient.setMessage("失败：" + cloudClient.userMessage(it)) }
    }

    fun setCloudBaseUrl(value: String) = cloudClient.setBaseUrl(value)
}
