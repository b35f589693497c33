package com.veltetia.player.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.CloudShareResult
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var songRepo: SongRepository
    private lateinit var playlistRepo: PlaylistRepository
    private lateinit var cloudClient: CloudClient

    // ---------- 云端共享（即时分享 / 本机同步） ----------
    private val _shareResult = MutableStateFlow<CloudShareResult?>(null)

    // 本机已同步到云端的歌单 id
    private val _syncedPlaylistIds = MutableStateFlow<Set<Long>>(emptySet())

    // 分享单首：生成分享码并复制链接
    fun shareSong(song: SongEntity) = viewModelScope.launch {
        runCatching {
            songRepo.ensureSyncUuids()
            val init = cloudClient.shareSong(song)
            // The success message is set only after the link has been copied.
            copyTextToClipboard(init.url)                       // 复制链接到剪贴板
            cloudClient.setMessage("分享码：${init.code}，链接已复制，发给朋友即可领取")
        }.onFailure { t ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(t)}")
        }
    }

    /** 同步单首到本机：下载为文件后入库，即可播放 */
    fun syncSongToLocal(song: SongEntity) = viewModelScope.launch {
        runCatching {
            val file = cloudClient.syncSongToLocal(song)
            // Only the audio location changes: audioUri becomes a file URI and fileKey the
            // absolute path, so the entry points at the downloaded copy.
            val local = song.copy(
                audioUri = Uri.fromFile(file).toString(),
                fileKey = file.absolutePath,
            )
            songRepo.upsertExternal(local)
            cloudClient.setMessage("已同步到本机：歌曲「${song.displayTitle.ifBlank { song.title }}」已可播放")
        }
            .onFailure { t ->
                cloudClient.setMessage("失败：${cloudClient.userMessage(t)}")
            }
    }

    /** 分享已同步的歌单，生成分享码 */
    fun sharePlaylist(id: Long) = viewModelScope.launch {
        // Only playlists already in the synced set can be shared; otherwise this reports an error
        // and returns before any cloud call.
        if (id !in _syncedPlaylistIds.value) {
            cloudClient.setMessage("失败：请先同步该歌单后再生成分享链接")
            return@launch
        }
        runCatching {
            songRepo.ensureSyncUuids()
            // first throws if no playlist has this id; runCatching turns that into the failure
            // message.
            val pl = playlistRepo.ensureSyncUuids().first { it.id == id }
            val tracks = orderedPlaylistSongs(id)
            cloudClient.sharePlaylist(pl, tracks)
        }.onSuccess { result ->
            _shareResult.value = result
            cloudClient.setMessage("分享码：${result.code}")
        }.onFailure { t ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(t)}")
        }
    }

}
