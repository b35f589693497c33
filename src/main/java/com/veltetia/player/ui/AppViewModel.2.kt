package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.cloud.CloudShareResult
import com.veltetia.player.cloud.PromoBanner
import com.veltetia.player.cloud.RemoteLibrary
import com.veltetia.player.cloud.SharePreview
import com.veltetia.player.cloud.SyncAnalysis
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.data.repo.sortedForPlaylist
import com.veltetia.player.player.PlaybackMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException unless the application class is VeltetiaApp, so the view
     * model can only be created under that application.
     */
    private val container = (app as VeltetiaApp).container
    private val songRepo = container.songRepository
    private val playlistRepo = container.playlistRepository
    private val volumeController = container.volumeController
    private val cloudClient = container.cloudClient
    val player = container.playerController

    val cloudState = cloudClient.state

    private val _syncAnalyzing = MutableStateFlow(false)
    val syncAnalyzing: StateFlow<Boolean> = _syncAnalyzing.asStateFlow()

    private val _syncAnalysis = MutableStateFlow<SyncAnalysis?>(null)
    val syncAnalysis: StateFlow<SyncAnalysis?> = _syncAnalysis.asStateFlow()

    private val _syncProgress = MutableStateFlow<TransferProgress?>(null)
    val syncProgress: StateFlow<TransferProgress?> = _syncProgress.asStateFlow()

    // 已同步到云端的播放列表 id。
    private val _syncedPlaylistIds = MutableStateFlow<Set<Long>>(emptySet())
    val syncedPlaylistIds: StateFlow<Set<Long>> = _syncedPlaylistIds.asStateFlow()

    private val _shareLoading = MutableStateFlow(false)
    val shareLoading: StateFlow<Boolean> = _shareLoading.asStateFlow()

    private val _shareResult = MutableStateFlow<CloudShareResult?>(null)
    val shareResult: StateFlow<CloudShareResult?> = _shareResult.asStateFlow()

    private val _sharePreviewLoading = MutableStateFlow(false)
    val sharePreviewLoading: StateFlow<Boolean> = _sharePreviewLoading.asStateFlow()

    private val _sharePreview = MutableStateFlow<SharePreview?>(null)
    val sharePreview: StateFlow<SharePreview?> = _sharePreview.asStateFlow()

    private val _claimProgress = MutableStateFlow<TransferProgress?>(null)
    val claimProgress: StateFlow<TransferProgress?> = _claimProgress.asStateFlow()

    // 云端歌单库浏览；_remoteLibraryLoading 为加载中标志。
    private val _remoteLibrary = MutableStateFlow<RemoteLibrary?>(null)
    val remoteLibrary: StateFlow<RemoteLibrary?> = _remoteLibrary.asStateFlow()

    private val _remoteLibraryLoading = MutableStateFlow(false)
    val remoteLibraryLoading: StateFlow<Boolean> = _remoteLibraryLoading.asStateFlow()

    private val _pullProgress = MutableStateFlow<TransferProgress?>(null)
    val pullProgress: StateFlow<TransferProgress?> = _pullProgress.asStateFlow()

    private val _promoBanner = MutableStateFlow<PromoBanner?>(null)
    val promoBanner: StateFlow<PromoBanner?> = _promoBanner.asStateFlow()

    val playerState = player.state

    // Local library data
    val allSongs = songRepo.getAllSongs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val playlists = playlistRepo.getPlaylists()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _selectedPlaylistId = MutableStateFlow<Long?>(null)
    val selectedPlaylistId: StateFlow<Long?> = _selectedPlaylistId.asStateFlow()

    // ── Batch selection state ──────────────────────────────────────
    private val _selectionMode = MutableStateFlow(false)
    val selectionMode: StateFlow<Boolean> = _selectionMode.asStateFlow()

    private val _selectedSongIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedSongIds: StateFlow<Set<Long>> = _selectedSongIds.asStateFlow()

    private var currentOrder: List<Long> = emptyList()
    private val _canUndoBatch = MutableStateFlow(false)
    val canUndoBatch: StateFlow<Boolean> = _canUndoBatch.asStateFlow()

    private val _isCheckingHealth = MutableStateFlow(false)
    val isCheckingHealth: StateFlow<Boolean> = _isCheckingHealth.asStateFlow()

    private val _healthProgress = MutableStateFlow(0 to 0)
    val healthProgress: StateFlow<Pair<Int, Int>> = _healthProgress.asStateFlow()

    private val _healthReport = MutableStateFlow<HealthReport?>(null)
    val healthReport: StateFlow<HealthReport?> = _healthReport.asStateFlow()

    private val _playlistProblemCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val playlistProblemCounts: StateFlow<Map<Long, Int>> = _playlistProblemCounts.asStateFlow()

    /** 音频分离功能的能力档位。 */
    private val _audioSeparateCapability = MutableStateFlow<com.veltetia.player.cloud.AiCapability?>(null)
    val audioSeparateCapability: StateFlow<com.veltetia.player.cloud.AiCapability?> = _audioSeparateCapability.asStateFlow()

    /**
     * flatMapLatest drops the previous playlist's flow when the selection changes, so songs from
     * an old selection never reach the list.
     */
    private val rawDisplayedSongs = _selectedPlaylistId.flatMapLatest { playlistId ->
        if (playlistId == null) songRepo.getAllSongs() else playlistRepo.playlistSongs(playlistId)
    }
    val displayedSongs = combine(
        rawDisplayedSongs,
        playlists,
        _selectedPlaylistId
    ) { songs, playlists, selectedId ->
        val sortType = if (selectedId == null) 0
            else playlists.firstOrNull { it.id == selectedId }?.sortType ?: 0
        songs.sortedForPlaylist(sortType)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Read once at construction; later changes come only through this view model's own updates.
     */
    private val _volumeLevel = MutableStateFlow(volumeController.getCurrentVolume())
    val volumeLevel: StateFlow<Int> = _volumeLevel.asStateFlow()

    init {
        viewModelScope.launch {
            val state = playlistRepo.getPlaybackState()
            // The mode is applied even when nothing was saved, since fromOrdinal receives null in
            // that case.
            player.setMode(PlaybackMode.fromOrdinal(state?.playMode))
            // let returns Unit when state is non-null, so the elvis return fires only when there
            // is no saved state; restoring the queue is then skipped.
            state?.let {
                // A negative saved volume skips the restore. The level is read back from the
                // controller instead of copying the saved value.
                if (it.volume >= 0) {
                    volumeController.setVolume(it.volume)
                    _volumeLevel.value = volumeController.getCurrentVolume()
                }
            } ?: return@launch
            val savedPlaylists = playlistRepo.getPlaylists().first()
            // 上次的播放列表已不存在时回退到全部歌曲
            val restoredPlaylistId = state.lastPlaylistId?.takeIf { id -> savedPlaylists.any { it.id == id } }
            _selectedPlaylistId.value = restoredPlaylistId
            val queue = if (restoredPlaylistId == null) songRepo.getAllSongs().first()
                else {
                    val sortType = savedPlaylists.firstOrNull { it.id == restoredPlaylistId }?.sortType ?: 0
                    // The queue uses the same sortedForPlaylist order as displayedSongs, so the
                    // restored index points at the same song the list shows.
                    playlistRepo.playlistSongs(restoredPlaylistId).first().sortedForPlaylist(sortType)
                }
            val index = queue.indexOfFirst { it.id == state.lastSongId }
            // If the last song is no longer in the queue, playback is not restored at all.
            if (index >= 0) player.restore(queue, index, state.positionMs, restoredPlaylistId)
        }
        viewModelScope.launch {
            // Saves every 5 seconds until viewModelScope is cancelled.
            while (true) {
                delay(5000)
                savePlayback()
            }
        }
        // 冷启动：若持有云端会话，刷新账户信息；失败时提示云端暂不可连接。
        if (cloudClient.hasSession) {
            viewModelScope.launch {
                runCatching { cloudClient.refreshAccount() }
                    .onFailure { cloudClient.setMessage("云端暂不可连接") }
            }
        }
        // 冷启动拉取云端活动横幅；失败时保留原值。
        viewModelScope.launch {
            // On failure the banner keeps its previous value, which is null at start.
            runCatching { cloudClient.promoBanner() }
                .onSuccess { _promoBanner.value = it }
        }
        // 冷启动预取格式转换功能的可用性；失败静默忽略。
        viewModelScope.launch {
            // The result is discarded here.
            runCatching { cloudClient.featureAccess("player.converter") }
        }
        // 监听云端状态，在派生的 hi-res 档权限变化时同步到本地。
        viewModelScope.launch {
            // distinctUntilChanged runs the side effects once for the first state and then only
            // when the derived entitlement flips.
            cloudClient.state.map { deriveHiresTierEntitled(it) }
                .distinctUntilChanged()
                .collect { entitled ->
                    if (entitled) player.setTierEntitlement("pro")
                    com.veltetia.player.lyrics.LyricsCapability.hiResEntitled = entitled
                    syncCachePlayOffline(entitled)
                }
        }
        // 启动时刷新各播放列表的问题计数。
        viewModelScope.launch { refreshPlaylistProblemCountsInternal() }
    }


}
