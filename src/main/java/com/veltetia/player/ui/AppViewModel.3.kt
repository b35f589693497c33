package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.AiCapability
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.CloudShareResult
import com.veltetia.player.cloud.CloudUiState
import com.veltetia.player.cloud.FeatureAccess
import com.veltetia.player.cloud.PromoBanner
import com.veltetia.player.cloud.RemoteLibrary
import com.veltetia.player.cloud.SharePreview
import com.veltetia.player.cloud.SyncAnalysis
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.player.PlaybackMode
import com.veltetia.player.player.PlayerController
import com.veltetia.player.player.PlayerState
import com.veltetia.player.player.VolumeController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val songRepo: SongRepository
    private val playlistRepo: PlaylistRepository
    private val volumeController: VolumeController
    private val cloudClient: CloudClient

    suspend fun featureAccess(key: String): FeatureAccess = cloudClient.featureAccess(key)

    val player: PlayerController

    val cloudState: StateFlow<CloudUiState>

    val cloudBaseUrl: String get() = cloudClient.baseUrl

    val syncAnalyzing: StateFlow<Boolean>
    val syncAnalysis: StateFlow<SyncAnalysis?>
    val syncProgress: StateFlow<TransferProgress?>
    val syncedPlaylistIds: StateFlow<Set<Long>>

    val shareLoading: StateFlow<Boolean>
    val shareResult: StateFlow<CloudShareResult?>
    val sharePreviewLoading: StateFlow<Boolean>
    val sharePreview: StateFlow<SharePreview?>
    val claimProgress: StateFlow<TransferProgress?>

    val remoteLibrary: StateFlow<RemoteLibrary?>
    val remoteLibraryLoading: StateFlow<Boolean>
    val pullProgress: StateFlow<TransferProgress?>
    val promoBanner: StateFlow<PromoBanner?>

    val maxVolume: Int get() = volumeController.getMaxVolume()

    val playerState: StateFlow<PlayerState>

    val allSongs: StateFlow<List<SongEntity>>
    val playlists: StateFlow<List<PlaylistEntity>>

    private val _selectedPlaylistId: MutableStateFlow<Long?>
    val selectedPlaylistId: StateFlow<Long?>

    val selectionMode: StateFlow<Boolean>
    val selectedSongIds: StateFlow<Set<Long>>
    var currentOrder: List<Long>
    val canUndoBatch: StateFlow<Boolean>

    val isCheckingHealth: StateFlow<Boolean>
    val healthProgress: StateFlow<Pair<Int, Int>?>
    val healthReport: StateFlow<HealthReport?>
    val playlistProblemCounts: StateFlow<Map<Long, Int>>

    /**
     * 云端 audio_separate 能力；仅在已启用且需消耗积分时非空。
     */
    private val _audioSeparateCapability = MutableStateFlow<AiCapability?>(null)
    val audioSeparateCapability: StateFlow<AiCapability?> = _audioSeparateCapability

    val displayedSongs: StateFlow<List<SongEntity>>

    private val _volumeLevel: MutableStateFlow<Int>
    val volumeLevel: StateFlow<Int>

    /** 拉取云端 AI 能力列表并更新 audio_separate 能力；请求失败时置空。 */
    private suspend fun refreshAudioSeparateCapability() {
        runCatching {
            cloudClient.aiCapabilities()
        }.onSuccess { caps ->
            _audioSeparateCapability.value = caps.capabilities.firstOrNull {
                (it.id == "audio_separate" || it.id == "audio-separate") && it.enabled && (it.quote?.points ?: 0) > 0
            }
        }.onFailure {
            // Any request failure clears the capability, so an earlier value is not left showing.
            _audioSeparateCapability.value = null
        }
    }

    /** 获取积分可用点数，若失败返回 null。 */
    suspend fun audioSeparatePointsAvailable(): Int? {
        // Every failure becomes null, which callers can tell apart from a real balance of 0.
        return runCatching { cloudClient.aiPoints().available }.getOrNull()
    }

    fun rescan(): Job = viewModelScope.launch {
        songRepo.rescan(getApplication<Application>())
    }

    suspend fun findSongByMediaStoreId(mediaStoreId: Long) = songRepo.findByMediaStoreId(mediaStoreId)

    fun selectPlaylist(id: Long?) {
        _selectedPlaylistId.value = id
    }

    fun playAt(index: Int) {
        val songs = displayedSongs.value
        // An empty list does nothing. The index is passed on unchecked, along with the selected
        // playlist id.
        if (songs.isEmpty()) return
        player.play(songs, index, _selectedPlaylistId.value)
    }

    /** 尚未加载任何曲目时，远程控制命令从列表第一首开始播放。 */
    fun remoteToggle() {
        if (playerState.value.currentMediaId == null) {
            playAt(0)
            return
        }
        player.togglePlay()
    }

    fun remoteNext() {
        // As with toggle, this starts from the first song when nothing is loaded yet.
        if (playerState.value.currentMediaId == null) {
            playAt(0)
            return
        }
        player.next()
    }

    fun remotePrevious() {
        // As with toggle, this starts from the first song when nothing is loaded yet.
        if (playerState.value.currentMediaId == null) {
            playAt(0)
            return
        }
        player.previous()
    }

    fun playSongs(songs: List<SongEntity>, index: Int) {
        if (songs.isEmpty()) return
        player.play(songs, index, _selectedPlaylistId.value)
    }

    fun cyclePlayMode() {
        // Modes cycle sequential, list loop, shuffle, single loop, then back to sequential.
        val next = when (playerState.value.playMode) {
            PlaybackMode.SEQUENTIAL -> PlaybackMode.LIST_LOOP
            PlaybackMode.LIST_LOOP -> PlaybackMode.SHUFFLE
            PlaybackMode.SHUFFLE -> PlaybackMode.SINGLE_LOOP
            PlaybackMode.SINGLE_LOOP -> PlaybackMode.SEQUENTIAL
        }
        player.setMode(next)
        persistState()
    }

    fun setVolume(value: Int) {
        volumeController.setVolume(value)
        // Read back the level the controller reports rather than storing the requested value, so
        // the flow holds what was applied.
        _volumeLevel.value = volumeController.getCurrentVolume()
        persistState()
    }

    fun adjustVolumeBy(delta: Int) {
        // The delta is applied to the current system level, not the cached flow value; for
        // example, 7 with a delta of -1 requests 6.
        setVolume(volumeController.getCurrentVolume() + delta)
    }
    fun refreshVolumeFromSystem() {
        val sys = volumeController.getCurrentVolume()
        // This catches volume changes made outside the app.
        if (_volumeLevel.value != sys) _volumeLevel.value = sys
    }


    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    fun createPlaylist(name: String, thenSelect: Boolean = true): Job = viewModelScope.launch {
        val id = playlistRepo.createPlaylist(name)
        // Selection changes only after creation returns the new id.
        if (thenSelect) _selectedPlaylistId.value = id
    }

}
