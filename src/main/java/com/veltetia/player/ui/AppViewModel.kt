package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.AppContainer
import com.veltetia.player.cloud.AiCapability
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.CloudShareResult
import com.veltetia.player.cloud.CloudUiState
import com.veltetia.player.cloud.PromoBanner
import com.veltetia.player.cloud.RemoteLibrary
import com.veltetia.player.cloud.SharePreview
import com.veltetia.player.cloud.SyncAnalysis
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.player.PlayerController
import com.veltetia.player.player.PlayerState
import com.veltetia.player.player.VolumeController
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each AppViewModel builds its own container. The repositories, controllers and cloud client
     * below all come from this one instance.
     */
    private val container = AppContainer(application)

    val songRepo: SongRepository = container.songRepository
    val playlistRepo: PlaylistRepository = container.playlistRepository

    val volumeController: VolumeController = container.volumeController
    val cloudClient: CloudClient = container.cloudClient
    /**
     * Kept private; the UI reads playback only through playerState.
     */
    private val player: PlayerController = container.playerController

    // 云空间状态
    private val cloudState: StateFlow<CloudUiState> = container.cloudClient.state
    // 同步分析
    private val _syncAnalyzing = MutableStateFlow(false)
    val syncAnalyzing: StateFlow<Boolean> = _syncAnalyzing

    private val _syncAnalysis = MutableStateFlow<SyncAnalysis?>(null)
    val syncAnalysis: StateFlow<SyncAnalysis?> = _syncAnalysis

    private val _syncProgress = MutableStateFlow<TransferProgress?>(null)
    val syncProgress: StateFlow<TransferProgress?> = _syncProgress
    /**
     * A set, so an id is never listed twice.
     */
    private val _syncedPlaylistIds = MutableStateFlow<Set<Long>>(emptySet())
    val syncedPlaylistIds: StateFlow<Set<Long>> = _syncedPlaylistIds

    // 分享短链
    private val _shareLoading = MutableStateFlow(false)
    val shareLoading: StateFlow<Boolean> = _shareLoading
    private val _shareResult = MutableStateFlow<CloudShareResult?>(null)
    val shareResult: StateFlow<CloudShareResult?> = _shareResult

    // 分享预览
    private val _sharePreviewLoading = MutableStateFlow(false)
    val sharePreviewLoading: StateFlow<Boolean> = _sharePreviewLoading
    private val _sharePreview = MutableStateFlow<SharePreview?>(null)
    val sharePreview: StateFlow<SharePreview?> = _sharePreview
    private val _claimProgress = MutableStateFlow<TransferProgress?>(null)
    val claimProgress: StateFlow<TransferProgress?> = _claimProgress
    // 远端曲库
    private val _remoteLibrary = MutableStateFlow(RemoteLibrary())
    val remoteLibrary: StateFlow<RemoteLibrary> = _remoteLibrary
    private val _remoteLibraryLoading = MutableStateFlow(false)
    val remoteLibraryLoading: StateFlow<Boolean> = _remoteLibraryLoading
    private val _pullProgress = MutableStateFlow<TransferProgress?>(null)
    val pullProgress: StateFlow<TransferProgress?> = _pullProgress

    // 公告横幅
    private val _promoBanner = MutableStateFlow<PromoBanner?>(null)
    val promoBanner: StateFlow<PromoBanner?> = _promoBanner

    // 播放状态
    val playerState: StateFlow<PlayerState> = player.state

    // 歌库状态
    val allSongs: StateFlow<List<SongEntity>> = songRepo.observeAll()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eagerly starts collecting as soon as the ViewModel is created and stops only when
     * viewModelScope is cancelled. The value is emptyList until the repository emits, so an empty
     * list here can mean either not loaded yet or no playlists.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = playlistRepo.observePlaylists()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Must be declared before the displayed-songs flow that reads it. 0 means all songs; any other
     * id switches to that playlist's songs, and flatMapLatest drops the previous playlist's stream
     * on each change. That flow also reads allSongs, which is why allSongs is declared above it.
     */
    private val _selectedPlaylistId = MutableStateFlow(0L)
    val selectedPlaylistId: StateFlow<Long> = _selectedPlaylistId

    // 多选状态:songId 作选中单位
    private val _selectionMode = MutableStateFlow(false)
    val selectionMode: StateFlow<Boolean> = _selectionMode

    /**
     * A set of song ids, so selecting the same song twice leaves one entry. The display order is
     * kept separately in currentOrder.
     */
    private val _selectedSongIds = MutableStateFlow<Set<Long>>(emptySet())
    val selectedSongIds: StateFlow<Set<Long>> = _selectedSongIds

    // 当前显示顺序,供多选使用
    private var currentOrder: List<Long> = emptyList()

    // 最近一次批量操作可撤销
    private val _canUndoBatch = MutableStateFlow(false)
    val canUndoBatch: StateFlow<Boolean> = _canUndoBatch

    /**
     * Holds a single action, so a newer batch operation replaces the earlier undo. Keep it in step
     * with _canUndoBatch.
     */
    private var pendingUndo: (() -> Unit)? = null

    // 文件体检状态
    private var healthJob: Job? = null

    private val _isCheckingHealth = MutableStateFlow(false)
    val isCheckingHealth: StateFlow<Boolean> = _isCheckingHealth

    /** 进度:(已检,总数)。 */
    private val _healthProgress = MutableStateFlow(0 to 0)
    /**
     * Starts at 0 to 0, so anything computing a percentage must handle a total of zero.
     */
    val healthProgress: StateFlow<Pair<Int, Int>> = _healthProgress

    /** 当前体检报告(null=没有)。 */
    private val _healthReport = MutableStateFlow<HealthReport?>(null)
    val healthReport: StateFlow<HealthReport?> = _healthReport

    /** 歌单id → 有问题歌数。 */
    private val _playlistProblemCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val playlistProblemCounts: StateFlow<Map<Long, Int>> = _playlistProblemCounts

    /** 音频分离能力。 */
    private val _audioSeparateCapability = MutableStateFlow<AiCapability?>(null)
    val audioSeparateCapability: StateFlow<AiCapability?> = _audioSeparateCapability

    // 当前选中歌单的歌曲;0 表示全部歌曲
    @OptIn(ExperimentalCoroutinesApi::class)
    private val rawDisplayedSongs: Flow<List<SongEntity>> = _selectedPlaylistId.flatMapLatest { id ->
        if (id == 0L) allSongs else playlistRepo.observePlaylistSongs(id)
    }

    // 展示列表,同时记下当前显示顺序
    val displayedSongs: StateFlow<List<SongEntity>> = rawDisplayedSongs
        .onEach { songs -> currentOrder = songs.map { it.id } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _volumeLevel = MutableStateFlow(0)
    val volumeLevel: StateFlow<Int> = _volumeLevel
}
