package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.RemoteLibrary
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.SongRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val songRepo: SongRepository,
) : AndroidViewModel(application) {

    private val cloudClient = CloudClient(application)

    private val _remoteLibrary = MutableStateFlow<RemoteLibrary?>(null)
    private val _remoteLibraryLoading = MutableStateFlow(false)
    private val _pullProgress = MutableStateFlow<TransferProgress?>(null)
    fun pullCloudLibrary() = viewModelScope.launch {
        // The check and set run with no suspension between them, so a second call while a fetch is
        // running returns instead of starting another.
        if (_remoteLibraryLoading.value) return@launch
        _remoteLibraryLoading.value = true
        runCatching { cloudClient.pullLibrary() }
            .onSuccess { remote ->
                _remoteLibrary.value = remote
                cloudClient.setMessage("已获取云端曲库")
            }
            .onFailure { e -> cloudClient.setMessage("失败：${cloudClient.userMessage(e)}") }
        _remoteLibraryLoading.value = false
    }

    fun pullSelectedCloudSongs(songUuids: Set<String>) = viewModelScope.launch {
        // This needs a library from pullCloudLibrary first. Without one, nothing happens.
        val remote = _remoteLibrary.value ?: return@launch
        if (songUuids.isEmpty()) return@launch
        // A non-null progress marks a download in flight. It is cleared after success or failure,
        // and calls made until then are ignored.
        if (_pullProgress.value != null) return@launch
        // Only selected UUIDs found in the fetched library add bytes. For example, sizes of 2, 3
        // and 5 MB give 10 MB.
        val totalBytes = remote.songs.filter { it.uuid in songUuids }.sumOf { it.fileSize }
        _pullProgress.value = TransferProgress(
            phase = "download",
            phaseDone = 0,
            phaseTotal = songUuids.size,
            bytesSent = 0L,
            totalBytes = totalBytes,
        )
        runCatching {
            cloudClient.pullSelectedSongs(
                remote = remote,
                selectedUuids = songUuids,
                onProgress = { _pullProgress.value = it },
            )
        }
            .onSuccess { result ->
                applyRemoteLibrary(result, applyPlayback = false, applyPlaylistOrder = false)
                cloudClient.setMessage("已拉取 ${result.library.songs.size} 首歌曲到本机")
            }
            .onFailure { e -> cloudClient.setMessage("失败：${cloudClient.userMessage(e)}") }
        _pullProgress.value = null
    }

    /** 单曲备份到云端 */
    fun backupSong(song: SongEntity) = viewModelScope.launch {
        runCatching {
            // This runs before the upload so sync UUIDs exist when backupSong reads the song.
            songRepo.ensureSyncUuids()
            cloudClient.backupSong(song)
            val name = song.displayTitle.ifBlank { song.title }
            cloudClient.setMessage("已备份到云端：歌曲「$name」可在云空间查看")
        }.onFailure { e ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
        }
    }
}
