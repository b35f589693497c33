package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.SyncAnalysis
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.data.repo.sortedForPlaylist
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 全局状态 ViewModel：播放器控制、设置、扫描、播放模式、语音状态。
 */

private val LOCAL_QUALITY_BY_SOURCE = mapOf(
    "kuwo" to "320k",
    "kugou" to "320k",
    "migu" to "320k",
    "qq" to "320k",
    "azure" to "稳定",
)

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val context = app.applicationContext
    private val settingsRepo = SettingsRepository.getInstance(context)

    internal val songRepo = SongRepository(context)
    internal val playlistRepo = PlaylistRepository(context)

    /** 解析 API 客户端（主源 + 备用源 + 健康状态）。 */
    internal val resolveApiClient = ResolveApiClient(settingsRepo)

    private val _shuffleMode = MutableStateFlow(false)
    private val _syncAnalysis = MutableStateFlow<SyncAnalysis?>(null)
    private val _syncProgress = MutableStateFlow<TransferProgress?>(null)

    internal val cloudClient = CloudClient.getInstance(app)
    private val _syncAnalyzing = MutableStateFlow(false)
    private val _syncedPlaylistIds = MutableStateFlow<Set<Long>>(emptySet())

    fun logoutCloud(): Job = viewModelScope.launch {
        cloudClient.logout()
    }

    /** 按歌单自身的排序方式返回歌单内的歌曲。 */
    internal suspend fun orderedPlaylistSongs(id: Long): List<SongEntity> {
        val entity = playlistRepo.findPlaylistById(id)
        // If the playlist is not found, sort type 0 is used.
        return playlistRepo.playlistSongs(id).first().sortedForPlaylist(entity?.sortType ?: 0)
    }

    fun analyzePlaylistSync(id: Long): Job = viewModelScope.launch {
        _syncAnalyzing.value = true
        // The old result is cleared first, so after a failure no stale analysis remains.
        _syncAnalysis.value = null
        runCatching {
            songRepo.ensureSyncUuids()
            playlistRepo.ensureSyncUuids()
            cloudClient.analyzePlaylistSync(orderedPlaylistSongs(id))
        }.onSuccess { analysis ->
            _syncAnalysis.value = analysis
        }.onFailure { e ->
            cloudClient.setMessage("失败：" + cloudClient.userMessage(e))
        }
        // This runs after both success and failure.
        _syncAnalyzing.value = false
    }

    fun startPlaylistSync(id: Long): Job = viewModelScope.launch {
        // 已有同步任务在进行时不重复启动
        if (_syncProgress.value != null) return@launch
        runCatching {
            songRepo.ensureSyncUuids()
            // first() throws if no playlist has this id. runCatching catches it and it is reported
            // as a failure message.
            val playlist = playlistRepo.ensureSyncUuids().first { it.id == id }
            // Progress becomes non-null before the upload starts, marking a sync as running for
            // any later call.
            _syncProgress.value = TransferProgress("upload", 0, 0, 0L, 0L)
            val analysis = cloudClient.syncPlaylist(playlist, orderedPlaylistSongs(id)) { progress ->
                _syncProgress.value = progress
            }
            _syncAnalysis.value = analysis
            // Adding to a Set leaves it unchanged when the id is already there.
            _syncedPlaylistIds.value = _syncedPlaylistIds.value + id
            cloudClient.setMessage("《" + playlist.name + "》已同步，可以生成分享链接了")
        }.onFailure { e ->
            cloudClient.setMessage("失败：" + cloudClient.userMessage(e))
        }
        _syncProgress.value = null
    }

}
