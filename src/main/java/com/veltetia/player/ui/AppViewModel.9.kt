package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.CloudShareResult
import com.veltetia.player.cloud.SharePreview
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.data.db.LocalDb
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val db = LocalDb.get(application)
    internal val songRepo = SongRepository(
        db.songDao(),
        db.songSourceRefDao(),
        db.songFileFingerprintDao(),
    )
    internal val playlistRepo = PlaylistRepository(
        db.playlistDao(),
        db.songDao(),
        db.playlistSongCrossRefDao(),
    )
    internal val cloudClient = CloudClient(application)

    fun shareCloudPlaylist(id: Long) = viewModelScope.launch {
        // Only synced playlists can be shared.
        if (id !in _syncedPlaylistIds.value) {
            cloudClient.setMessage("失败：请先同步该歌单后再生成分享链接")
            return@launch
        }
        // No suspension comes between this check and the set below, so two quick taps cannot both
        // start a share.
        if (_shareLoading.value) return@launch

        _shareLoading.value = true
        runCatching {
            songRepo.ensureSyncUuids()
            // Songs get sync UUIDs before the playlist is looked up. first() throws if the id is
            // gone, which ends in onFailure.
            val playlist = playlistRepo.ensureSyncUuids().first { it.id == id }
            cloudClient.sharePlaylist(playlist, orderedPlaylistSongs(id))
        }.onSuccess {
            _shareResult.value = it
            cloudClient.setMessage("分享已生成，可复制链接与分享码")
        }.onFailure { error ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(error)}")
        }
        _shareLoading.value = false
    }

    fun previewCloudShare(input: String) = viewModelScope.launch {
        if (_sharePreviewLoading.value) return@launch
        _sharePreviewLoading.value = true
        // The old preview is cleared first, so a failed load leaves nothing for
        // claimPreviewedShare to claim.
        _sharePreview.value = null
        runCatching { cloudClient.previewShare(input) }
            .onSuccess {
                _sharePreview.value = it
                cloudClient.setMessage("已加载分享预览")
            }
            .onFailure { error ->
                cloudClient.setMessage("失败：${cloudClient.userMessage(error)}")
            }
        _sharePreviewLoading.value = false
    }

    fun claimPreviewedShare() = viewModelScope.launch {
        val preview = _sharePreview.value ?: return@launch
        // A non-null progress doubles as the busy flag; resetting it to null at the end allows
        // claiming again.
        if (_claimProgress.value != null) return@launch
        // Shows zero progress out of the preview's song count and byte total until the first
        // callback arrives.
        _claimProgress.value = TransferProgress("download", 0, preview.songCount, 0, preview.totalBytes)
        runCatching {
            cloudClient.claimShare(preview.code) { progress ->
                _claimProgress.value = progress
            }
        }.onSuccess {
            applyRemoteLibrary(it)
            cloudClient.setMessage("已领取《${preview.playlistName}》并合并到本机")
        }.onFailure { error ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(error)}")
        }
        _claimProgress.value = null
    }

    private val _syncedPlaylistIds = MutableStateFlow<Set<Long>>(emptySet())
    private val _shareLoading = MutableStateFlow(false)
    private val _shareResult = MutableStateFlow<CloudShareResult?>(null)
    private val _sharePreviewLoading = MutableStateFlow(false)
    private val _sharePreview = MutableStateFlow<SharePreview?>(null)
    private val _claimProgress = MutableStateFlow<TransferProgress?>(null)
}
