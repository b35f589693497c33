/*
 * Holds the app-wide state of the music player and turns user actions into calls on the song and
 * playlist repositories, the player controller, the volume controller and the cloud client taken
 * from the application container. The selected playlist id picks which songs are shown and in what
 * order, and that order feeds multi-select and playback by index. Playback state is restored once
 * at start, saved every five seconds and saved again after mode or volume changes. Cloud actions
 * run in viewModelScope, report through cloudClient.setMessage, and use their loading or progress
 * flows to refuse a second start while one is running; downloaded snapshots are merged locally by
 * applyRemoteLibrary. Health checks test up to four songs at once and then publish a report and
 * per-playlist problem counts.
 */
package com.veltetia.player.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.cloud.AiCapability
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.CloudShareResult
import com.veltetia.player.cloud.CloudSyncResult
import com.veltetia.player.cloud.CloudUiState
import com.veltetia.player.cloud.FeatureAccess
import com.veltetia.player.cloud.PromoBanner
import com.veltetia.player.cloud.RemoteLibrary
import com.veltetia.player.cloud.RemotePlaylist
import com.veltetia.player.cloud.SharePreview
import com.veltetia.player.cloud.SyncAnalysis
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SafImporter
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.data.media.SongHealthChecker
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.data.repo.sortedForPlaylist
import com.veltetia.player.player.PlaybackMode
import com.veltetia.player.player.PlayerController
import com.veltetia.player.player.PlayerState
import com.veltetia.player.player.VolumeController
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

/**
 * 全局状态 ViewModel：播放器控制、设置、扫描、播放模式、语音状态。
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException unless the application class is VeltetiaApp, so the view
     * model can only be created under that application.
     */
    private val container = (application as VeltetiaApp).container

    /**
     * Collaborators are read from the container once, at construction, and held for the life of
     * the view model.
     */
    private val songRepo: SongRepository = container.songRepository
    private val playlistRepo: PlaylistRepository = container.playlistRepository
    private val volumeController: VolumeController = container.volumeController
    private val cloudClient: CloudClient = container.cloudClient

    /**
     * Passes straight through to the cloud client; the init block also calls it once for
     * "player.converter" and discards the result.
     */
    suspend fun featureAccess(key: String): FeatureAccess = cloudClient.featureAccess(key)

    /**
     * Public, so screens can drive the player directly as well as through the wrapper methods
     * below.
     */
    val player: PlayerController = container.playerController

    // 云空间状态
    val cloudState: StateFlow<CloudUiState> = cloudClient.state

    /**
     * A custom getter, so it reads the client's value on every access rather than keeping the
     * value from construction.
     */
    val cloudBaseUrl: String get() = cloudClient.baseUrl

    // 同步分析
    private val _syncAnalyzing = MutableStateFlow(false)
    /**
     * True only while analyzePlaylistSync runs, from before the UUID pass until after the result
     * or error has been handled.
     */
    val syncAnalyzing: StateFlow<Boolean> = _syncAnalyzing.asStateFlow()

    private val _syncAnalysis = MutableStateFlow<SyncAnalysis?>(null)
    /**
     * Cleared when an analysis starts; filled by analyzePlaylistSync and replaced by the result of
     * startPlaylistSync.
     */
    val syncAnalysis: StateFlow<SyncAnalysis?> = _syncAnalysis.asStateFlow()

    private val _syncProgress = MutableStateFlow<TransferProgress?>(null)
    /**
     * Non-null exactly while startPlaylistSync runs, and startPlaylistSync returns at once while
     * it is set, so only one playlist sync runs at a time.
     */
    val syncProgress: StateFlow<TransferProgress?> = _syncProgress.asStateFlow()

    // 已同步到云端的播放列表 id。
    private val _syncedPlaylistIds = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * Kept only in memory and filled only by startPlaylistSync. shareCloudPlaylist and
     * sharePlaylist refuse ids that are not in it, so a new instance of this view model needs a
     * sync before it can share.
     */
    val syncedPlaylistIds: StateFlow<Set<Long>> = _syncedPlaylistIds.asStateFlow()

    // 分享短链
    private val _shareLoading = MutableStateFlow(false)
    /**
     * Checked only by shareCloudPlaylist; sharePlaylist neither reads nor sets it.
     */
    val shareLoading: StateFlow<Boolean> = _shareLoading.asStateFlow()

    private val _shareResult = MutableStateFlow<CloudShareResult?>(null)
    /**
     * Written by both playlist share paths and never cleared in this class.
     */
    val shareResult: StateFlow<CloudShareResult?> = _shareResult.asStateFlow()

    // 分享预览
    private val _sharePreviewLoading = MutableStateFlow(false)
    /**
     * Also serves as the re-entry guard for previewCloudShare.
     */
    val sharePreviewLoading: StateFlow<Boolean> = _sharePreviewLoading.asStateFlow()

    private val _sharePreview = MutableStateFlow<SharePreview?>(null)
    /**
     * Reset to null at the start of every preview, so a failed preview leaves nothing for
     * claimPreviewedShare to claim.
     */
    val sharePreview: StateFlow<SharePreview?> = _sharePreview.asStateFlow()

    private val _claimProgress = MutableStateFlow<TransferProgress?>(null)
    /**
     * Non-null while a claim runs; claimPreviewedShare returns at once while it is set.
     */
    val claimProgress: StateFlow<TransferProgress?> = _claimProgress.asStateFlow()

    // 远端曲库
    // 云端歌单库浏览；_remoteLibraryLoading 为加载中标志。
    private val _remoteLibrary = MutableStateFlow<RemoteLibrary?>(null)
    /**
     * Set only by a successful pullCloudLibrary; pullSelectedCloudSongs does nothing while it is
     * null.
     */
    val remoteLibrary: StateFlow<RemoteLibrary?> = _remoteLibrary.asStateFlow()

    private val _remoteLibraryLoading = MutableStateFlow(false)
    /**
     * Stops a second pullCloudLibrary from starting while one is in flight.
     */
    val remoteLibraryLoading: StateFlow<Boolean> = _remoteLibraryLoading.asStateFlow()

    private val _pullProgress = MutableStateFlow<TransferProgress?>(null)
    /**
     * Non-null while pullSelectedCloudSongs downloads; it is also that method's re-entry guard.
     */
    val pullProgress: StateFlow<TransferProgress?> = _pullProgress.asStateFlow()

    // 公告横幅
    private val _promoBanner = MutableStateFlow<PromoBanner?>(null)
    /**
     * Set only when the start-up fetch succeeds, so it stays null after a failure.
     */
    val promoBanner: StateFlow<PromoBanner?> = _promoBanner.asStateFlow()

    /**
     * Queried from the controller on every read. It is the scale used to convert between device
     * volume steps and the 0–100 percentage used in cloud snapshots.
     */
    val maxVolume: Int get() = volumeController.getMaxVolume()

    // 播放状态
    val playerState: StateFlow<PlayerState> = player.state

    // 歌库状态
    val allSongs: StateFlow<List<SongEntity>> = songRepo.allSongs
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Started eagerly with an empty seed, so code reading .value before the first database
     * emission sees no playlists; the init block reads the repository flow with first() for that
     * reason.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = playlistRepo.playlists
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Must be declared before the displayed-songs flow that reads it. null means all songs; any
     * other id switches to that playlist's songs, and flatMapLatest drops the previous playlist's
     * stream on each change.
     */
    private val _selectedPlaylistId = MutableStateFlow<Long?>(null)
    /**
     * Changed by selectPlaylist, by creating, deleting or claiming playlists, and once at start by
     * the restore.
     */
    val selectedPlaylistId: StateFlow<Long?> = _selectedPlaylistId.asStateFlow()

    // ── Batch selection state ──────────────────────────────────────
    // 多选状态:songId 作选中单位
    private val _selectionMode = MutableStateFlow(false)
    /**
     * Changes only through enterSelectionMode and exitSelectionMode; the batch actions call
     * exitSelectionMode when they finish.
     */
    val selectionMode: StateFlow<Boolean> = _selectionMode.asStateFlow()

    private val _selectedSongIds = MutableStateFlow<Set<Long>>(emptySet())
    /**
     * A set, so selecting the same id twice has no effect; toggleSelection adds or removes a
     * single id.
     */
    val selectedSongIds: StateFlow<Set<Long>> = _selectedSongIds.asStateFlow()

    // 当前显示顺序,供多选使用
    var currentOrder: List<Long> = emptyList()

    // 最近一次批量操作可撤销
    private val _canUndoBatch = MutableStateFlow(false)
    /**
     * Becomes true when registerUndo stores an action and false once undoBatch has consumed it.
     */
    val canUndoBatch: StateFlow<Boolean> = _canUndoBatch.asStateFlow()

    /**
     * Holds at most one undo at a time; each new batch removal or move replaces it.
     */
    private var pendingUndo: (() -> Unit)? = null

    // 文件体检状态
    private var healthJob: Job? = null

    /**
     * Doubles as the guard in checkHealth and is reset only in publishHealthReport, which runs
     * even when the check is cancelled.
     */
    private val _isCheckingHealth = MutableStateFlow(false)

    /** 是否正在进行健康检测 */
    val isCheckingHealth: StateFlow<Boolean> = _isCheckingHealth.asStateFlow()

    /** 进度:(已检,总数)。 */
    private val _healthProgress = MutableStateFlow(0 to 0)
    /**
     * The second number is the count of requested ids, including ids that findById no longer
     * returns, so the first number can finish below it.
     */
    val healthProgress: StateFlow<Pair<Int, Int>> = _healthProgress.asStateFlow()

    /** 当前体检报告(null=没有)。 */
    private val _healthReport = MutableStateFlow<HealthReport?>(null)
    /**
     * Cleared by dismissHealthReport and by removeAllProblems.
     */
    val healthReport: StateFlow<HealthReport?> = _healthReport.asStateFlow()

    /** 歌单id → 有问题歌数。 */
    private val _playlistProblemCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())

    /**
     * 歌单问题歌曲数量映射：playlistId -> 问题歌曲数。
     * 仅包含有问题歌曲的歌单。
     */
    val playlistProblemCounts: StateFlow<Map<Long, Int>> = _playlistProblemCounts.asStateFlow()

    /** 音频分离能力。 */
    private val _audioSeparateCapability = MutableStateFlow<AiCapability?>(null)

    /**
     * 云端 audio_separate 能力；仅在已启用且需消耗积分时非空。
     */
    val audioSeparateCapability: StateFlow<AiCapability?> = _audioSeparateCapability.asStateFlow()

    // 当前选中歌单的歌曲;null 表示全部歌曲
    @OptIn(ExperimentalCoroutinesApi::class)
    private val rawDisplayedSongs: Flow<List<SongEntity>> = _selectedPlaylistId.flatMapLatest { playlistId ->
        // 共用:playlistId==null 走全库,否则走该歌单的歌曲。
        if (playlistId == null) songRepo.allSongs else playlistRepo.playlistSongs(playlistId)
    }

    // 展示列表,同时记下当前显示顺序
    val displayedSongs: StateFlow<List<SongEntity>> = combine(
        rawDisplayedSongs,
        playlists,
        _selectedPlaylistId
    ) { songs, playlists, selectedId ->
        sortSongsForPlaylist(songs, playlists, selectedId)
    }
        .onEach { songs -> currentOrder = songs.map { it.id } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Seeded from the system at construction; the start-up restore may overwrite it with the saved
     * level, and refreshVolumeFromSystem catches changes made outside the app.
     */
    private val _volumeLevel = MutableStateFlow(volumeController.getCurrentVolume())
    val volumeLevel: StateFlow<Int> = _volumeLevel.asStateFlow()

    /**
     * Each block below is its own coroutine in viewModelScope, so they run concurrently and stop
     * when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            // Null on a first run, when nothing has been saved yet.
            val state = playlistRepo.getPlaybackState()
            // The mode is applied before the null check, so fromOrdinal is given null when nothing
            // was saved.
            player.setMode(PlaybackMode.fromOrdinal(state?.playMode))
            state?.let {
                // A negative saved volume means no level was stored, and the current system volume
                // is kept.
                if (it.volume >= 0) {
                    volumeController.setVolume(it.volume)
                    // The level is read back from the controller instead of copying it.volume, so
                    // the flow holds what the controller reports.
                    _volumeLevel.value = volumeController.getCurrentVolume()
                }
            } ?: return@launch
            // first() on the repository flow waits for real data instead of the empty seed of the
            // playlists StateFlow.
            val savedPlaylists = playlistRepo.playlists.first()
            // 上次的播放列表已不存在时回退到全部歌曲
            val restoredPlaylistId = state.lastPlaylistId?.takeIf { id -> savedPlaylists.any { it.id == id } }
            // Set before the queue is built, so the displayed list switches to the restored
            // playlist as well.
            _selectedPlaylistId.value = restoredPlaylistId
            // The queue is ordered the same way displayedSongs orders it (all songs unsorted, a
            // playlist by its sortType), so the restored index matches the visible list.
            val queue = if (restoredPlaylistId == null) songRepo.allSongs.first()
                else {
                    val sortType = savedPlaylists.firstOrNull { it.id == restoredPlaylistId }?.sortType ?: 0
                    playlistRepo.playlistSongs(restoredPlaylistId).first().sortedForPlaylist(sortType)
                }
            // -1 when the last song is not in the queue any more; in that case the player is left
            // empty.
            val index = queue.indexOfFirst { it.id == state.lastSongId }
            if (index >= 0) player.restore(queue, index, state.positionMs, restoredPlaylistId)
        }
        // Saves every five seconds for the life of the scope; the first save happens five seconds
        // after start.
        viewModelScope.launch {
            while (true) {
                delay(5000)
                savePlayback()
            }
        }
        // 冷启动：若持有云端会话，刷新账户信息；失败时提示云端暂不可连接。
        if (cloudClient.hasSession) {
            // Runs only when the client reports a session; a failed refresh only sets a message.
            viewModelScope.launch {
                runCatching { cloudClient.refreshAccount() }
                    .onFailure { cloudClient.setMessage("云端暂不可连接") }
            }
        }
        // 冷启动拉取云端活动横幅；失败时保留原值。
        viewModelScope.launch {
            // Failures are dropped by runCatching, so the banner stays null.
            runCatching { cloudClient.promoBanner() }
                .onSuccess { _promoBanner.value = it }
        }
        // 冷启动预取格式转换功能的可用性；失败静默忽略。
        viewModelScope.launch {
            // The result is discarded and any failure is swallowed.
            runCatching { cloudClient.featureAccess("player.converter") }
        }
        // 监听云端状态，在派生的 hi-res 档权限变化时同步到本地。
        viewModelScope.launch {
            // distinctUntilChanged still lets the first value through, so at start the entitlement
            // is written once with the current state and afterwards only on change.
            cloudClient.state.map { deriveHiresTierEntitled(it) }
                .distinctUntilChanged()
                .collect { entitled ->
                    if (entitled) player.setTierEntitlement("pro")
                    // Only a true value calls setTierEntitlement; a false value updates just this
                    // flag and the stored preference.
                    com.veltetia.player.lyrics.LyricsCapability.hiResEntitled = entitled
                    // Mirrors the entitlement into the cache_play_offline preference on every
                    // change.
                    syncCachePlayOffline(entitled)
                }
        }
        // 登录用户变化时刷新音频分离能力。
        viewModelScope.launch {
            // Keyed on the user id, so switching accounts fetches the capability again and logging
            // out clears it.
            cloudClient.state.map { it.user?.id }
                .distinctUntilChanged()
                .collect { userId ->
                    if (userId != null) {
                        // Any failure inside sets the capability back to null.
                        refreshAudioSeparateCapability()
                    } else {
                        // With no user signed in, no capability is offered.
                        _audioSeparateCapability.value = null
                    }
                }
        }
        // 启动时刷新各播放列表的问题计数。
        viewModelScope.launch { refreshPlaylistProblemCountsInternal() }
    }

    /** hi-res 档权限：当前登录用户为有效会员。 */
    private fun deriveHiresTierEntitled(state: CloudUiState): Boolean = state.user?.isMember == true

    /** 把 hi-res 档权限写入设置，供离线缓存播放沿用。 */
    private fun syncCachePlayOffline(entitled: Boolean) {
        // apply() commits the edit asynchronously, so the call returns before the value is on
        // disk.
        getApplication<Application>().getSharedPreferences("veltetia_settings", Context.MODE_PRIVATE)
            .edit().putBoolean("cache_play_offline", entitled).apply()
    }

    /** 拉取云端 AI 能力列表并更新 audio_separate 能力；请求失败时置空。 */
    private suspend fun refreshAudioSeparateCapability() {
        // Either id spelling is accepted. The entry must be enabled and quote more than zero
        // points; a missing quote counts as 0 and is rejected. With no match, or on failure, the
        // value becomes null.
        runCatching {
            cloudClient.aiCapabilities()
        }.onSuccess { caps ->
            _audioSeparateCapability.value = caps.capabilities.firstOrNull {
                (it.id == "audio_separate" || it.id == "audio-separate") && it.enabled && (it.quote?.points ?: 0) > 0
            }
        }.onFailure {
            // Clears any capability left from an earlier account.
            _audioSeparateCapability.value = null
        }
    }

    /** 获取积分可用点数，若失败返回 null。 */
    suspend fun audioSeparatePointsAvailable(): Int? {
        // null stands for a failed request, apart from a real count of 0.
        return runCatching { cloudClient.aiPoints().available }.getOrNull()
    }

    /**
     * Returns the Job so callers can wait for the scan to end.
     */
    fun rescan(): Job = viewModelScope.launch {
        songRepo.rescan(getApplication<Application>())
    }

    suspend fun findSongByMediaStoreId(mediaStoreId: Long) = songRepo.findByMediaStoreId(mediaStoreId)

    /**
     * Changing the id makes flatMapLatest switch streams and displayedSongs re-sort; what is
     * playing now is not touched.
     */
    fun selectPlaylist(id: Long?) {
        _selectedPlaylistId.value = id
    }

    /**
     * The index refers to displayedSongs as currently sorted. The selected playlist id goes with
     * it so the player records which list is playing.
     */
    fun playAt(index: Int) {
        val songs = displayedSongs.value
        if (songs.isEmpty()) return
        player.play(songs, index, _selectedPlaylistId.value)
    }

    /** 尚未加载任何曲目时，远程控制命令从列表第一首开始播放。 */
    fun remoteToggle() {
        // When nothing is loaded, the command starts the displayed list from its first song; with
        // an empty list playAt does nothing.
        if (playerState.value.currentMediaId == null) {
            playAt(0)
            return
        }
        player.togglePlay()
    }

    /**
     * Same fallback as remoteToggle: with nothing loaded, "next" starts the displayed list at its
     * first song.
     */
    fun remoteNext() {
        if (playerState.value.currentMediaId == null) {
            playAt(0)
            return
        }
        player.next()
    }

    /**
     * Same fallback for "previous".
     */
    fun remotePrevious() {
        if (playerState.value.currentMediaId == null) {
            playAt(0)
            return
        }
        player.previous()
    }

    /**
     * Plays an explicit list, but still tags it with the selected playlist id rather than a
     * playlist derived from the songs.
     */
    fun playSongs(songs: List<SongEntity>, index: Int) {
        if (songs.isEmpty()) return
        player.play(songs, index, _selectedPlaylistId.value)
    }

    fun cyclePlayMode() {
        // Cycles SEQUENTIAL → LIST_LOOP → SHUFFLE → SINGLE_LOOP → SEQUENTIAL.
        val next = when (playerState.value.playMode) {
            PlaybackMode.SEQUENTIAL -> PlaybackMode.LIST_LOOP
            PlaybackMode.LIST_LOOP -> PlaybackMode.SHUFFLE
            PlaybackMode.SHUFFLE -> PlaybackMode.SINGLE_LOOP
            PlaybackMode.SINGLE_LOOP -> PlaybackMode.SEQUENTIAL
        }
        player.setMode(next)
        // Saving is launched in the background, so this returns before the mode is stored.
        persistState()
    }

    fun setVolume(value: Int) {
        volumeController.setVolume(value)
        // Reads the level back from the controller so the flow shows what the controller reports,
        // not the requested value.
        _volumeLevel.value = volumeController.getCurrentVolume()
        persistState()
    }

    fun adjustVolumeBy(delta: Int) {
        // Based on the controller's current level, not on _volumeLevel: a level of 7 with delta -2
        // calls setVolume(5).
        setVolume(volumeController.getCurrentVolume() + delta)
    }
    fun refreshVolumeFromSystem() {
        val sys = volumeController.getCurrentVolume()
        // Writes only when the system level differs from the stored one.
        if (_volumeLevel.value != sys) _volumeLevel.value = sys
    }


    fun seekTo(positionMs: Long) = player.seekTo(positionMs)

    /**
     * By default the new playlist becomes the selected one once the repository returns its id.
     */
    fun createPlaylist(name: String, thenSelect: Boolean = true): Job = viewModelScope.launch {
        val id = playlistRepo.createPlaylist(name)
        if (thenSelect) _selectedPlaylistId.value = id
    }

    fun renamePlaylist(id: Long, name: String) = viewModelScope.launch { playlistRepo.renamePlaylist(id, name) }

    /** 删除歌单；若删的是当前选中的歌单，则清空选中状态。*/
    fun deletePlaylist(id: Long) = viewModelScope.launch {
        // The selection is cleared only after the delete completes, and only if the deleted
        // playlist was the one shown.
        playlistRepo.deletePlaylist(id)
        if (_selectedPlaylistId.value == id) _selectedPlaylistId.value = null
    }
    fun addToPlaylist(playlistId: Long, songId: Long) = viewModelScope.launch { playlistRepo.addSong(playlistId, songId) }

    /** 批量加入：去重后一次性交给仓库。*/
    fun addSongsToPlaylist(playlistId: Long, songIds: List<Long>) = viewModelScope.launch {
        // distinct() keeps the first occurrence of each id, so [3, 1, 3] arrives as [3, 1].
        playlistRepo.addSongs(playlistId, songIds.distinct())
    }

    /** 多选 → 新建歌单：建后自动切到该歌单，去重后的 id 直接灌入。*/
    fun addSongsToNewPlaylist(name: String, songIds: List<Long>) = viewModelScope.launch {
        // Creates the playlist, fills it and selects it in that order, so the new list is shown
        // already filled.
        val id = playlistRepo.createPlaylist(name)
        playlistRepo.addSongs(id, songIds.distinct())
        _selectedPlaylistId.value = id
    }
    fun addToNewPlaylist(name: String, songId: Long) = viewModelScope.launch {
        // Single-song form of addSongsToNewPlaylist, with the same create, add, select order.
        val id = playlistRepo.createPlaylist(name); playlistRepo.addSong(id, songId); _selectedPlaylistId.value = id
    }
    /** 把歌从当前歌单移除；没有选中歌单时什么都不做。*/
    fun removeFromCurrentPlaylist(songId: Long) = viewModelScope.launch {
        // No selected playlist means there is nothing to remove from.
        val pid = _selectedPlaylistId.value ?: return@launch
        playlistRepo.removeSong(pid, songId)
    }
    /** 改歌名只改显示名。*/
    fun renameSong(songId: Long, newTitle: String) = viewModelScope.launch {
        songRepo.renameDisplay(songId, newTitle)
    }

    /** 把 [newOrderedSongIds] 作为当前歌单的新顺序写回。*/
    fun reorderCurrentPlaylist(newOrderedSongIds: List<Long>) = viewModelScope.launch {
        // The ids are handed over as they are, with no check here against the playlist's current
        // members.
        val pid = _selectedPlaylistId.value ?: return@launch
        playlistRepo.reorder(pid, newOrderedSongIds)
    }

    /**
     * The new order is handed to the repository unchanged.
     */
    fun reorderPlaylists(newOrderedPlaylistIds: List<Long>) = viewModelScope.launch { playlistRepo.reorderPlaylists(newOrderedPlaylistIds) }

    /**
     * With no playlist selected, every add and import below does nothing.
     */
    fun addSongIdsToCurrentPlaylist(songIds: List<Long>) = viewModelScope.launch {
        // Unlike addSongsToPlaylist, the ids are passed without distinct().
        val playlistId = _selectedPlaylistId.value ?: return@launch
        playlistRepo.addSongs(playlistId, songIds)
    }

    /**
     * Same steps as addSongIdsToCurrentPlaylist: the folder's song ids go to the selected playlist
     * unchanged.
     */
    fun addFolderToCurrentPlaylist(songIds: List<Long>) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        playlistRepo.addSongs(playlistId, songIds)
    }

    /**
     * Read grants are kept before importing so the files can still be opened after a restart. Each
     * imported song is upserted, and the returned local ids are added in import order.
     */
    fun importFilesToCurrentPlaylist(uris: List<Uri>) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        takePersistablePermissions(uris)
        val songIds = SafImporter.importFiles(getApplication(), uris).map { songRepo.upsertExternal(it) }
        playlistRepo.addSongs(playlistId, songIds)
    }

    fun importFolderToCurrentPlaylist(treeUri: Uri) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        // A failed grant on the folder is ignored and the import goes ahead.
        runCatching { getApplication<Application>().contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val songIds = SafImporter.importFolder(getApplication(), treeUri).map { songRepo.upsertExternal(it) }
        playlistRepo.addSongs(playlistId, songIds)
    }

    // Failures to persist a grant are ignored per URI.
    private fun takePersistablePermissions(uris: List<Uri>) {
        // Each URI gets its own runCatching, so one failure does not stop grants for the others.
        val resolver = getApplication<Application>().contentResolver
        uris.forEach { uri -> runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
    }

    fun savePlaybackClip(songId: Long, startMs: Long, endMs: Long, fileDurationMs: Long): Job =
        viewModelScope.launch {
            // The clip is stored first; the row is then read again so the player receives the
            // stored bounds, and a missing row sends nothing.
            songRepo.setPlaybackClip(songId, startMs, endMs, fileDurationMs)
            songRepo.findById(songId)?.let { player.refreshClip(it) }
        }

    fun setSongPitch(songId: Long, semitone: Int) {
        // Handled only by the player; nothing is stored here.
        player.setPitch(songId, semitone)
    }

    /**
     * A failure to keep the read grant is swallowed, and the URI string is stored either way.
     */
    fun attachLyrics(songId: Long, uri: Uri): Job =
        viewModelScope.launch {
            try {
                getApplication<Application>().contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            } catch (_: Throwable) {}
            songRepo.attachLyrics(songId, uri.toString())
        }

    fun deleteExternalSong(songId: Long): Job =
        viewModelScope.launch {
            // Taken out of the queue before the row is deleted.
            player.removeFromQueue(songId)
            songRepo.deleteExternal(songId)
        }

    /** 音频文件删除后：仅从播放队列移除。 */
    fun onSongFileDeleted(songId: Long) {
        // Only the queue changes; the database row is kept.
        player.removeFromQueue(songId)
    }

    /**
     * Stores the sort type; displayedSongs re-sorts when the playlists flow emits the change.
     */
    fun setPlaylistSort(id: Long, sortType: Int): Job =
        viewModelScope.launch { playlistRepo.setSortType(id, sortType) }

    // ---- Cloud ----

    fun requestCloudCode(
        email: String,
        purpose: String = "register",
        phone: String = "",
    ): Job =
        viewModelScope.launch {
            try {
                // A non-null return is shown as a test code in the message; null means the code
                // went out by e-mail.
                val devCode = cloudClient.requestCode(email, purpose, phone)
                cloudClient.setMessage(devCode?.let { "开发测试验证码：$it" }
                    ?: "验证码已发送，请查收邮箱")
            } catch (e: Throwable) {
                cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
            }
        }

    fun loginCloud(phone: String, password: String): Job =
        viewModelScope.launch {
            try {
                // Success and failure both end in a message; nothing else changes here.
                cloudClient.login(phone, password)
                cloudClient.setMessage("登录成功")
            } catch (e: Throwable) {
                cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
            }
        }

    /**
     * Same pattern as the other account actions: the outcome is only reported through setMessage.
     */
    fun registerCloud(phone: String, password: String, email: String, code: String) = viewModelScope.launch {
        runCatching { cloudClient.register(phone, password, email, code) }
            .onSuccess { cloudClient.setMessage("注册成功") }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun loginCloudWithEmailCode(email: String, code: String) = viewModelScope.launch {
        // After verification the user is read from the client state; needsCredentialSetup asks for
        // a phone number and password, which setCloudCredentials then sets.
        runCatching { cloudClient.verifyCode(email, code) }
            .onSuccess {
                val user = cloudClient.state.value.user
                cloudClient.setMessage(if (user?.needsCredentialSetup == true) "请补全手机号与密码" else "登录成功")
            }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun setCloudCredentials(phone: String, password: String) = viewModelScope.launch {
        // Completes an account that needsCredentialSetup flagged after an e-mail code login.
        runCatching { cloudClient.setCredentials(phone, password) }
            .onSuccess { cloudClient.setMessage("账号已完善") }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun resetCloudPassword(phone: String, email: String, code: String, password: String) = viewModelScope.launch {
        // Only a message follows; the user logs in again with the new password.
        runCatching { cloudClient.resetPassword(phone, email, code, password) }
            .onSuccess { cloudClient.setMessage("密码已重置，请用新密码登录") }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun redeemCloudCard(code: String, onRedeemed: () -> Unit = {}) = viewModelScope.launch {
        // onRedeemed runs only on success. A "points" card names the points added; any other type
        // reports a membership and quota update.
        runCatching { cloudClient.redeemCard(code) }
            .onSuccess {
                cloudClient.setMessage(
                    if (it.type == "points") "积分卡密兑换成功，+${it.points} 积分已到账"
                    else "卡密兑换成功，会员与云端额度已更新"
                )
                onRedeemed()
            }
            .onFailure { cloudClient.setMessage("失败：${cloudClient.userMessage(it)}") }
    }

    fun logoutCloud(): Job = viewModelScope.launch {
        // Any failure inside is not caught here.
        cloudClient.logout()
    }

    /** 按歌单自身的排序方式返回歌单内的歌曲。 */
    private suspend fun orderedPlaylistSongs(id: Long): List<SongEntity> {
        val entity = playlistRepo.findPlaylistById(id)
        // A playlist that is not found is sorted with type 0, the same fallback displayedSongs
        // uses.
        return playlistRepo.playlistSongs(id).first().sortedForPlaylist(entity?.sortType ?: 0)
    }

    /**
     * The previous analysis is cleared first, so an error leaves the result empty instead of
     * stale.
     */
    fun analyzePlaylistSync(id: Long): Job = viewModelScope.launch {
        _syncAnalyzing.value = true
        _syncAnalysis.value = null
        runCatching {
            // Songs and playlists get sync UUIDs before analysis so every track sent can be
            // matched remotely.
            songRepo.ensureSyncUuids()
            playlistRepo.ensureSyncUuids()
            cloudClient.analyzePlaylistSync(orderedPlaylistSongs(id))
        }.onSuccess { analysis ->
            _syncAnalysis.value = analysis
        }.onFailure { e ->
            cloudClient.setMessage("失败：" + cloudClient.userMessage(e))
        }
        // Runs after success or failure, because runCatching keeps the error inside.
        _syncAnalyzing.value = false
    }

    fun startPlaylistSync(id: Long): Job = viewModelScope.launch {
        // 已有同步任务在进行时不重复启动
        if (_syncProgress.value != null) return@launch
        runCatching {
            songRepo.ensureSyncUuids()
            // first throws when the id is not among the playlists; runCatching turns that into a
            // failure message.
            val playlist = playlistRepo.ensureSyncUuids().first { it.id == id }
            // A zeroed upload progress is set before the network call so the running flag is up
            // while uploading.
            _syncProgress.value = TransferProgress("upload", 0, 0, 0L, 0L)
            val analysis = cloudClient.syncPlaylist(playlist, orderedPlaylistSongs(id)) { progress ->
                _syncProgress.value = progress
            }
            _syncAnalysis.value = analysis
            // Recorded only after a successful sync; this is what unlocks the share methods.
            _syncedPlaylistIds.value = _syncedPlaylistIds.value + id
            cloudClient.setMessage("《" + playlist.name + "》已同步，可以生成分享链接了")
        }.onFailure { e ->
            cloudClient.setMessage("失败：" + cloudClient.userMessage(e))
        }
        // Cleared on success and failure alike, which lets the next sync start.
        _syncProgress.value = null
    }

    fun shareCloudPlaylist(id: Long) = viewModelScope.launch {
        // Sharing requires a sync in this session first.
        if (id !in _syncedPlaylistIds.value) {
            cloudClient.setMessage("失败：请先同步该歌单后再生成分享链接")
            return@launch
        }
        // Checked after the sync requirement, so an unsynced id always gets the explanatory
        // message.
        if (_shareLoading.value) return@launch

        _shareLoading.value = true
        runCatching {
            songRepo.ensureSyncUuids()
            val playlist = playlistRepo.ensureSyncUuids().first { it.id == id }
            cloudClient.sharePlaylist(playlist, orderedPlaylistSongs(id))
        }.onSuccess {
            _shareResult.value = it
            cloudClient.setMessage("分享已生成，可复制链接与分享码")
        }.onFailure { error ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(error)}")
        }
        // Reset after success or failure.
        _shareLoading.value = false
    }

    /**
     * Ignored while a preview is loading; the earlier preview is cleared first.
     */
    fun previewCloudShare(input: String) = viewModelScope.launch {
        if (_sharePreviewLoading.value) return@launch
        _sharePreviewLoading.value = true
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
        // Claims only what the last successful preview loaded.
        val preview = _sharePreview.value ?: return@launch
        if (_claimProgress.value != null) return@launch
        // Starts from zero with totals from the preview, so the UI has sizes before the first
        // callback.
        _claimProgress.value = TransferProgress("download", 0, preview.songCount, 0, preview.totalBytes)
        runCatching {
            cloudClient.claimShare(preview.code) { progress ->
                _claimProgress.value = progress
            }
        }.onSuccess {
            // Uses the defaults, so the claimed playlist order and playback state are applied as
            // well.
            applyRemoteLibrary(it)
            cloudClient.setMessage("已领取《${preview.playlistName}》并合并到本机")
        }.onFailure { error ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(error)}")
        }
        // Cleared after either outcome, allowing the next claim.
        _claimProgress.value = null
    }

    fun pullCloudLibrary() = viewModelScope.launch {
        // Ignored while a pull is already loading.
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
        // Needs a pulled library, a non-empty selection and no pull already running.
        val remote = _remoteLibrary.value ?: return@launch
        if (songUuids.isEmpty()) return@launch
        if (_pullProgress.value != null) return@launch
        // Bytes are summed only for selected uuids found in the library, while the count is the
        // size of the selection: 3 uuids with 2 found at 4 MB and 6 MB give total 3 and bytesTotal
        // 10 MB.
        val totalBytes = remote.songs.filter { it.uuid in songUuids }.sumOf { it.fileSize }
        _pullProgress.value = TransferProgress(
            phase = "download",
            completed = 0,
            total = songUuids.size,
            bytesDone = 0L,
            bytesTotal = totalBytes,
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
                // The count comes from the songs in the returned library.
                cloudClient.setMessage("已拉取 ${result.library.songs.size} 首歌曲到本机")
            }
            .onFailure { e -> cloudClient.setMessage("失败：${cloudClient.userMessage(e)}") }
        // Cleared after either outcome, allowing another pull.
        _pullProgress.value = null
    }

    /** 单曲备份到云端 */
    fun backupSong(song: SongEntity) = viewModelScope.launch {
        runCatching {
            // The song is taken back from ensureSyncUuids so it carries its sync UUID when uploaded.
            cloudClient.backupSong(songRepo.ensureSyncUuids().first { it.id == song.id })
            // A blank display title falls back to the stored title.
            val name = song.displayTitle.ifBlank { song.title }
            cloudClient.setMessage("已备份到云端：歌曲「$name」可在云空间查看")
        }.onFailure { e ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(e)}")
        }
    }

    // ---------- 云端共享（即时分享 / 本机同步） ----------

    // 分享单首：生成分享码并复制链接
    fun shareSong(song: SongEntity) = viewModelScope.launch {
        runCatching {
            // The song is taken back from ensureSyncUuids so it carries its UUID when shared.
            val share = cloudClient.shareSong(songRepo.ensureSyncUuids().first { it.id == song.id })
            // The link is copied, and the code is shown in the message.
            copyTextToClipboard(share.url)                       // 复制链接到剪贴板
            cloudClient.setMessage("分享码：${share.code}，链接已复制，发给朋友即可领取")
        }.onFailure { t ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(t)}")
        }
    }

    /** 同步单首到本机：下载为文件后入库，即可播放 */
    fun syncSongToLocal(song: SongEntity) = viewModelScope.launch {
        runCatching {
            // Downloads the song and returns the local file.
            val file = cloudClient.syncSongToLocal(song)
            // Only the audio location changes: uri becomes a file URI and dataPath the absolute
            // path, so the entry points at the downloaded copy.
            val local = song.copy(
                uri = Uri.fromFile(file).toString(),
                dataPath = file.absolutePath,
            )
            // The copy keeps the song's id, so an existing row is updated in place when the
            // repository matches on it.
            songRepo.upsertExternal(local)
            cloudClient.setMessage("已同步到本机：歌曲「${song.displayTitle.ifBlank { song.title }}」已可播放")
        }
            .onFailure { t ->
                cloudClient.setMessage("失败：${cloudClient.userMessage(t)}")
            }
    }

    /** 分享已同步的歌单，生成分享码 */
    fun sharePlaylist(id: Long) = viewModelScope.launch {
        // Same requirement as shareCloudPlaylist, but without the loading guard and with only the
        // code in the message.
        if (id !in _syncedPlaylistIds.value) {
            cloudClient.setMessage("失败：请先同步该歌单后再生成分享链接")
            return@launch
        }
        runCatching {
            songRepo.ensureSyncUuids()
            val playlist = playlistRepo.ensureSyncUuids().first { it.id == id }
            val tracks = orderedPlaylistSongs(id)
            cloudClient.sharePlaylist(playlist, tracks)
        }.onSuccess { result ->
            _shareResult.value = result
            cloudClient.setMessage("分享码：${result.code}")
        }.onFailure { t ->
            cloudClient.setMessage("失败：${cloudClient.userMessage(t)}")
        }
    }

    /**
     * Unlike sharing, a backup does not require a sync in this session.
     */
    fun backupPlaylist(id: Long) = viewModelScope.launch {
        runCatching {
            songRepo.ensureSyncUuids()
            val playlists = playlistRepo.ensureSyncUuids()
            val playlist = playlists.first { it.id == id }
            val songs = orderedPlaylistSongs(id)
            cloudClient.backupPlaylist(playlist, songs)
            cloudClient.setMessage("列表「${playlist.name}」已备份到云端")
        }.onFailure { cloudClient.setMessage("失败：" + cloudClient.userMessage(it)) }
    }

    /**
     * Alias; the same single-sync guard applies.
     */
    fun syncPlaylist(id: Long) = startPlaylistSync(id)

    /**
     * Busy is set inside runCatching and cleared in also, so it is reset after success, failure or
     * the early return.
     */
    fun exportCloudPackage(onReady: (File) -> Unit) = viewModelScope.launch {
        runCatching {
            cloudClient.setBusy(true)
            cloudClient.setMessage("正在打包…")
            val songs = songRepo.ensureSyncUuids()
            val playlists = playlistRepo.ensureSyncUuids()
            // With no songs and no playlists, no file is written and onReady is never called.
            if (songs.isEmpty() && playlists.isEmpty()) {
                cloudClient.setMessage("没有可打包内容")
                return@runCatching
            }
            // Takes the live playback if a song is loaded, otherwise the saved state.
            val playback = cloudPlayback(songs, playlists)
            // The exporter is given each playlist's songs in that playlist's own sort order.
            val file = cloudClient.exportPackage(
                songs,
                playlists,
                playback.state,
                playback.songUuid,
                playback.playlistUuid
            ) { pid -> orderedPlaylistSongs(pid) }
            cloudClient.setMessage("已打包 ${file.name}")
            // onReady runs in viewModelScope, which uses the main dispatcher.
            onReady(file)
        }.onFailure { cloudClient.setMessage("失败：" + cloudClient.userMessage(it)) }
        .also { cloudClient.setBusy(false) }
    }

    fun importCloudPackage(uri: Uri) = viewModelScope.launch {
        runCatching {
            val remote = cloudClient.importPackage(uri)
            // Applied with the defaults, so playlist order and playback state come from the
            // package too.
            applyRemoteLibrary(remote)
            cloudClient.setMessage("备份已导入并合并到本机曲库")
        }.onFailure { cloudClient.setMessage("失败：" + cloudClient.userMessage(it)) }
    }

    /**
     * The cloudBaseUrl getter reads the new value from the client.
     */
    fun setCloudBaseUrl(value: String) = cloudClient.setBaseUrl(value)

    /**
     * Applies a remote library snapshot to local storage: songs, playlists, optionally the
     * playlist order and optionally the playback state.
     */
    private suspend fun applyRemoteLibrary(
        result: CloudSyncResult,
        applyPlayback: Boolean = true,
        applyPlaylistOrder: Boolean = true
    ) {
        // Maps each remote UUID to its local id as songs are upserted; playlist members and the
        // playback song are resolved through it.
        val songIdByUuid = mutableMapOf<String, Long>()
        result.library.songs.forEach { remote ->
            val mediaFile = remote.sha256?.let { result.downloadedFiles[it] }
            // Derived from the UUID, so the same remote song maps to the same id on every import
            // and can be found again by findByMediaStoreId.
            val syncMediaId = stableRemoteMediaId(remote.uuid)
            // The UUID lookup comes first; the derived id finds a row written by an earlier import
            // whose UUID lookup missed.
            val existing = songRepo.findBySyncUuid(remote.uuid) ?: songRepo.findByMediaStoreId(syncMediaId)
            // Without a downloaded file or a local row there is nothing to play, so the song is skipped.
            val mediaUri = mediaFile?.let { Uri.fromFile(it).toString() } ?: existing?.uri ?: return@forEach
            // Empty when neither a downloaded file nor a local row gives a path.
            val localPath = mediaFile?.absolutePath ?: existing?.dataPath.orEmpty()
            val localHealth = existing?.health.orEmpty()
            // A recognized remote value wins, then non-blank local health, then UNKNOWN if a path
            // exists, else MISSING: no remote value, no local row and a downloaded file give
            // UNKNOWN.
            val health = when {
                SongHealth.isRecognized(remote.health) -> remote.health!!
                localHealth.isNotBlank() -> localHealth
                localPath.isNotBlank() -> SongHealth.UNKNOWN.raw
                else -> SongHealth.MISSING.raw
            }
            // Built anew; id 0 creates a new row, while an existing row keeps its id, mediaStoreId
            // and lyrics URI.
            val entity = SongEntity(
                id = existing?.id ?: 0L,
                // A row already on the phone keeps its own id, so a rescan still finds it.
                mediaStoreId = existing?.mediaStoreId ?: syncMediaId,
                title = remote.title,
                displayTitle = remote.displayTitle,
                artist = remote.artist,
                album = remote.album,
                duration = remote.durationMs,
                uri = mediaUri,
                albumId = 0L,
                dateAdded = System.currentTimeMillis() / 1000L,
                dataPath = localPath,
                lyricsUri = existing?.lyricsUri.orEmpty(),
                playStartMs = remote.playStartMs,
                playEndMs = remote.playEndMs,
                syncUuid = remote.uuid,
                health = health
            )
            // The returned local id is kept for playlist membership below.
            songIdByUuid[remote.uuid] = songRepo.upsertExternal(entity)
        }

        // A missing playlist is created with the remote UUID and read back by its new id; if that
        // read returns null the playlist is skipped.
        result.library.playlists.forEach { remote ->
            val existing = playlistRepo.findPlaylistBySyncUuid(remote.uuid)
                ?: playlistRepo.findPlaylistById(playlistRepo.createPlaylist(remote.name, remote.uuid))
            existing?.let { local ->
                playlistRepo.setSortType(local.id, remote.sortType)
                // A null remote style leaves the local style as it is.
                remote.bgStyleJson?.let { playlistRepo.setBgStyle(local.id, it) }
                // Remote members whose songs were skipped above have no local id and are dropped.
                playlistRepo.mergeMemberOrder(local.id, remote.songUuids.mapNotNull { songIdByUuid[it] })
            }
        }

        if (applyPlaylistOrder) {
            // Sorts by remote orderIndex, with equal positions keeping their snapshot order: ties
            // fall back to original position, keeping input order.
            val orderedPlaylistIds = result.library.playlists.withIndex()
                .sortedWith(compareBy<IndexedValue<RemotePlaylist>> { it.value.orderIndex }.thenBy { it.index })
                .mapNotNull { playlistRepo.findPlaylistBySyncUuid(it.value.uuid)?.id }
            // Remote-ordered ids go first and the other local playlists follow; distinct keeps
            // each id once: remote [B, A] with local [A, C, B] gives [B, A, C].
            if (orderedPlaylistIds.isNotEmpty()) {
                val currentIds = playlistRepo.playlists.first().map { it.id }
                playlistRepo.reorderPlaylists((orderedPlaylistIds + currentIds).distinct())
            }
        }

        // Selective pulls stop here and leave playback alone.
        if (!applyPlayback) return

        // A snapshot without playback state changes nothing more.
        val remotePlayback = result.library.playbackState ?: return
        // Looks in the songs just imported first, then in the database.
        val songId = remotePlayback.songUuid?.let { songIdByUuid[it] ?: songRepo.findBySyncUuid(it)?.id }
        val playlistId = remotePlayback.playlistUuid?.let { playlistRepo.findPlaylistBySyncUuid(it)?.id }
        // A negative volume means no value and leaves the volume unchanged. Otherwise a 0–100
        // percentage is scaled to the nearest step: 50 with maxVolume 15 gives (750 + 50) / 100 = 8.
        val appVolume = if (remotePlayback.volume < 0) -1 else {
            (remotePlayback.volume.coerceIn(0, 100) * maxVolume + 50) / 100
        }
        // Stored so the next start-up restore in init uses it.
        playlistRepo.savePlaybackState(
            PlaybackStateEntity(
                lastPlaylistId = playlistId,
                lastSongId = songId,
                positionMs = remotePlayback.positionMs.coerceAtLeast(0L),
                playMode = remotePlayback.playMode,
                volume = appVolume
            )
        )
        // Mode and volume take effect at once; the song and position wait for the next restore.
        player.setMode(PlaybackMode.fromOrdinal(remotePlayback.playMode))
        if (appVolume >= 0) {
            // setVolume also launches a save of the player's current state.
            setVolume(appVolume)
        }
    }

    // Maps a remote sync UUID to a stable, strictly negative local media id.
    private fun stableRemoteMediaId(uuid: String): Long {
        // fromString throws IllegalArgumentException for a malformed UUID.
        val parsed = UUID.fromString(uuid)
        val combined = parsed.mostSignificantBits xor parsed.leastSignificantBits
        // The halves are XORed, made non-negative and forced to at least 1, then negated: 42 gives
        // -42, and both 0 and Long.MIN_VALUE (whose abs stays negative) give -1.
        return -abs(combined).coerceAtLeast(1L)
    }

    /**
     * Playback state together with the UUIDs of its song and playlist, as written into an export
     * package.
     */
    private data class CloudPlaybackSnapshot(
        val state: PlaybackStateEntity?,
        val songUuid: String?,
        val playlistUuid: String?
    )

    /**
     * Prefers the live player when its song is among the exported songs; otherwise it falls back
     * to the saved state.
     */
    private suspend fun cloudPlayback(
        songs: List<SongEntity>,
        playlists: List<PlaylistEntity>
    ): CloudPlaybackSnapshot {
        val state = playerState.value
        /**
         * The media id is a string; a value that is not numeric gives no current song.
         */
        val currentSong = state.currentMediaId?.toLongOrNull()?.let { id ->
            songs.firstOrNull { it.id == id }
        }
        val currentPlaylist = state.currentPlaylistId?.let { id ->
            playlists.firstOrNull { it.id == id }
        }
        val saved = playlistRepo.getPlaybackState()
        /**
         * The volume becomes a percentage of the device maximum: level 8 with max 15 gives 800 /
         * 15 = 53.
         */
        val currentPlaybackState = if (currentSong != null) {
            PlaybackStateEntity(
                lastPlaylistId = state.currentPlaylistId,
                lastSongId = currentSong.id,
                positionMs = state.positionMs,
                playMode = state.playMode.ordinal,
                volume = if (maxVolume > 0) {
                    (_volumeLevel.value * 100 / maxVolume)
                } else 0
            )
            // The saved state keeps the device's volume steps; the snapshot carries a 0–100 percentage.
        } else saved?.let { if (maxVolume > 0 && it.volume >= 0) it.copy(volume = it.volume * 100 / maxVolume) else it }
        /**
         * Each UUID comes from the live item when there is one, otherwise from the saved ids
         * looked up in the exported lists.
         */
        return CloudPlaybackSnapshot(
            state = currentPlaybackState,
            songUuid = currentSong?.syncUuid ?: saved?.lastSongId?.let { id ->
                songs.firstOrNull { it.id == id }?.syncUuid
            },
            playlistUuid = currentPlaylist?.syncUuid ?: saved?.lastPlaylistId?.let { id ->
                playlists.firstOrNull { it.id == id }?.syncUuid
            }
        )
    }

    /**
     * Reads the current selection without subscribing.
     */
    fun isSongSelected(songId: Long): Boolean = _selectedSongIds.value.contains(songId)

    fun enterSelectionMode(songId: Long? = null) {
        _selectionMode.value = true
        // With an id the selection becomes just that song; without one the old set is kept.
        if (songId != null) _selectedSongIds.value = setOf(songId)
    }

    fun exitSelectionMode() {
        _selectionMode.value = false
        _selectedSongIds.value = emptySet()
    }

    fun toggleSelection(songId: Long) {
        val current = _selectedSongIds.value
        // Adds the id if absent and removes it if present.
        _selectedSongIds.value = if (current.contains(songId)) current - songId else current + songId
    }

    fun selectAll() {
        // Uses the last displayed order, so it selects exactly the songs on screen.
        _selectedSongIds.value = currentOrder.toSet()
    }

    fun batchAddToPlaylist(songIds: List<Long>, playlistId: Long): Job =
        viewModelScope.launch {
            // Selection mode ends only after the repository call returns.
            playlistRepo.addSongs(playlistId, songIds.distinct())
            exitSelectionMode()
        }

    fun batchRemoveFromCurrentList(songIds: List<Long>): Job =
        viewModelScope.launch {
            val pid = _selectedPlaylistId.value ?: return@launch
            // A snapshot taken before removal; the undo restores exactly this membership and
            // order.
            val before = playlistRepo.songIdsInPlaylist(pid)
            playlistRepo.removeSongs(pid, songIds)
            // 撤销：恢复歌单成员快照
            registerUndo { playlistRepo.restoreMembers(pid, before) }
            // Undo brings back the playlist members but not their entries in the play queue.
            songIds.forEach { player.removeFromQueue(it) }
            exitSelectionMode()
        }

    fun batchRemoveRecords(songIds: List<Long>): Job =
        viewModelScope.launch {
            // No undo is registered for this removal.
            songRepo.removeRecords(songIds)
            songIds.forEach { player.removeFromQueue(it) }
            // Counts are recomputed because removed songs may have been problem songs.
            refreshPlaylistProblemCountsInternal()
            exitSelectionMode()
        }

    /**
     * Where batchMoveInCurrentList puts the selected songs.
     */
    enum class BatchMoveTarget { FRONT, BACK }

    fun batchMoveInCurrentList(songIds: List<Long>, target: BatchMoveTarget) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        val originalOrder = playlistRepo.songIdsInPlaylist(playlistId)
        // Both filters keep playlist order, and ids that are not in the playlist are ignored:
        // [1,2,3,4,5] with {2,4} gives FRONT [2,4,1,3,5] and BACK [1,3,5,2,4].
        val selectedOrdered = originalOrder.filter { it in songIds }
        val remainingOrdered = originalOrder.filter { it !in songIds }
        val newOrder = when (target) {
            BatchMoveTarget.FRONT -> selectedOrdered + remainingOrdered
            BatchMoveTarget.BACK -> remainingOrdered + selectedOrdered
        }
        playlistRepo.reorder(playlistId, newOrder)
        // Undo restores the order the playlist had before the move
        // 撤销：恢复歌单成员快照
        registerUndo { playlistRepo.restoreMembers(playlistId, originalOrder) }
    }

    fun batchMoveToIndex(songIds: List<Long>, oneBasedIndex: Int) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        val originalOrder = playlistRepo.songIdsInPlaylist(playlistId)
        val selectedOrdered = originalOrder.filter { it in songIds }
        val remainingOrdered = originalOrder.filter { it !in songIds }
        // Clamped to the remaining list: [1,2,3,4,5], selection {2,4}, index 2 gives remaining
        // [1,3,5], insertAt 1 and [1,2,4,3,5]; 0 or less puts them first, too large puts them
        // last.
        val insertAt = (oneBasedIndex - 1).coerceIn(0, remainingOrdered.size)
        val newOrder = remainingOrdered.toMutableList()
        newOrder.addAll(insertAt, selectedOrdered)
        playlistRepo.reorder(playlistId, newOrder)
        // 撤销：恢复歌单成员快照
        registerUndo { playlistRepo.restoreMembers(playlistId, originalOrder) }
    }

    fun undoBatch() {
        // Cleared before running, so a second call does nothing.
        val undo = pendingUndo ?: return
        pendingUndo = null
        _canUndoBatch.value = false
        undo()
    }

    private fun registerUndo(undo: suspend () -> Unit) {
        // Only one undo is held, so each new batch move replaces the previous one. The launch lets
        // undoBatch stay non-suspending, and the reorder finishes after undoBatch returns.
        // 执行已登记的撤销动作。
        pendingUndo = { viewModelScope.launch { undo() } }
        // Exposes that an undo is available.
        _canUndoBatch.value = true
    }

    fun checkSingleHealth(songId: Long) {
        // The report is scoped to the selected playlist, or to the library when none is selected.
        checkHealth(listOf(songId), _selectedPlaylistId.value)
    }

    fun checkCurrentPlaylistHealth() = viewModelScope.launch {
        // Does nothing with no playlist selected.
        val playlistId = _selectedPlaylistId.value ?: return@launch
        val songIds = playlistRepo.songIdsInPlaylist(playlistId)
        checkHealth(songIds, playlistId)
    }

    fun checkPlaylistHealth(playlistId: Long) = viewModelScope.launch {
        val songIds = playlistRepo.songIdsInPlaylist(playlistId)
        // The report is scoped to the given playlist regardless of the selection.
        checkHealth(songIds, playlistId)
    }

    fun checkLibraryHealth() = viewModelScope.launch {
        // A null scope marks a whole-library report.
        val allIds = songRepo.allSongIds()
        checkHealth(allIds, null)
    }

    fun checkSelectedHealth(songIds: List<Long>) {
        // Like checkSingleHealth, the scope is the current selection.
        checkHealth(songIds, _selectedPlaylistId.value)
    }

    fun cancelHealthCheck() {
        // The check's finally block still publishes a report covering the songs finished so far.
        healthJob?.cancel()
        healthJob = null
    }

    /**
     * The stored health values stay as they are.
     */
    fun dismissHealthReport() { _healthReport.value = null }

    /**
     * Recomputed from scratch from stored health, one playlist after another; playlists with no
     * problem songs are left out.
     */
    private suspend fun refreshPlaylistProblemCountsInternal() {
        val counts = mutableMapOf<Long, Int>()
        val pls = playlistRepo.playlists.first()
        for (pl in pls) {
            val songs = playlistRepo.playlistSongs(pl.id).first()
            val count = songs.count { SongHealth.parse(it.health).isProblem }
            if (count > 0) counts[pl.id] = count
        }
        _playlistProblemCounts.value = counts
    }

    /**
     * 执行健康检测的通用逻辑。
     * [songIds] 要检测的歌曲 ID 列表。
     * [scopePlaylistId] 若非 null 表示在歌单页内检测。
     */
    private fun checkHealth(songIds: List<Long>, scopePlaylistId: Long? = null) {
        // Empty requests and any request made while a check runs are dropped, not queued.
        if (songIds.isEmpty() || _isCheckingHealth.value) return
        // Kept so cancelHealthCheck can stop this run.
        healthJob = viewModelScope.launch {
            _isCheckingHealth.value = true
            _healthProgress.value = 0 to songIds.size
            // Ids with no row are dropped, while the total stays at the requested count.
            val songs = songIds.mapNotNull { id -> songRepo.findById(id) }
            // Synchronized because results are added from coroutines on the IO dispatcher.
            val results = Collections.synchronizedList(mutableListOf<Pair<Long, SongHealth>>())
            val completed = AtomicInteger(0)
            // At most four songs are checked at the same time.
            val semaphore = Semaphore(4)
            try {
                // coroutineScope 确保所有子协程在返回前完成，
                // 取消信号能正确传播到 checkHealthInParallel 的每个子协程。
                coroutineScope {
                    checkHealthInParallel(
                        songs, semaphore, results,
                        completed, songIds
                    )
                }
            } catch (e: CancellationException) {
                // 取消后不再向外抛出，统一在 finally 中收尾
            } finally {
                // NonCancellable lets the report and the flag reset finish after cancellation;
                // otherwise _isCheckingHealth would stay true and block every later check.
                withContext(NonCancellable) {
                    publishHealthReport(results, songs, songIds, scopePlaylistId)
                }
            }
        }
    }

    private suspend fun CoroutineScope.checkHealthInParallel(
        songs: List<SongEntity>,
        semaphore: Semaphore,
        results: MutableList<Pair<Long, SongHealth>>,
        done: AtomicInteger,
        songIds: List<Long>
    ) {
        // One async per song is started at once; the semaphore holds back all but four.
        songs.map { song ->
            async(Dispatchers.IO) {
                // Acquired inside the async, so songs wait on IO coroutines, not on the caller.
                semaphore.acquire()
                try {
                    val report = SongHealthChecker.check(getApplication<Application>(), song)
                    // Stored before it is counted, so a finished song's health is already saved
                    // when progress moves.
                    songRepo.setHealth(song.id, report.raw)
                    results.add(song.id to report)
                    // The counter is atomic because several checks finish concurrently.
                    _healthProgress.value = done.incrementAndGet() to songIds.size
                } finally {
                    // Released in finally, so a failing check still frees its slot.
                    semaphore.release()
                }
            }
        }.awaitAll()
    }

    private suspend fun publishHealthReport(
        results: List<Pair<Long, SongHealth>>,
        songs: List<SongEntity>,
        songIds: List<Long>,
        scopePlaylistId: Long?
    ) {
        // Songs without a result, for example after a cancel, count in total but in no group: 10
        // ids with 6 checked give total 10 and at most 6 sorted.
        val map = results.toMap()
        val missing = songs.filter { map[it.id] == SongHealth.MISSING }
        val broken = songs.filter { map[it.id] == SongHealth.BROKEN }
        _healthReport.value = HealthReport(
            total = songIds.size,
            ok = map.values.count { it == SongHealth.OK },
            unknown = map.values.count { it == SongHealth.UNKNOWN },
            missing = missing,
            broken = broken,
            allIds = songIds,
            scopePlaylistId = scopePlaylistId
        )
        // The flag drops before the counts refresh, so a new check can start meanwhile.
        _isCheckingHealth.value = false
        // Recomputed because the check wrote new health values.
        refreshPlaylistProblemCountsInternal()
    }

    fun removeAllProblems(report: HealthReport) {
        // Only MISSING and BROKEN songs are removed; UNKNOWN ones stay.
        val allIds = report.missing.map { it.id } + report.broken.map { it.id }
        if (allIds.isEmpty()) return
        // No undo is registered for this removal.
        batchRemoveRecords(allIds)
        _healthReport.value = null
    }

    // ── 重新定位 ──────────────────────────────────────────────────
    fun relocateSong(songId: Long, uri: Uri) {
        viewModelScope.launch {
            // The work runs in viewModelScope; callers are not given the Job.
            relocateSongTask(songId, uri)
        }
    }

    /** 找回失效文件:更新位置后重新体检,并刷新歌单问题计数。file:// 时额外传入路径。 */
    private suspend fun relocateSongTask(songId: Long, uri: Uri) {
        // Like an import, the picked file stays readable after a restart.
        if (uri.scheme == "content") takePersistablePermissions(listOf(uri))
        // The path is passed only for file URIs; content URIs are passed with an empty path.
        val path = uri.path ?: ""
        songRepo.relocate(
            songId,
            uri.toString(),
            if (uri.scheme == "file") path else "",
        )
        val entity = songRepo.findById(songId) ?: return   // 歌已被删:无事可做
        val app = getApplication<Application>()
        // The new location is checked at once, and the result is stored.
        val health = SongHealthChecker.check(app, entity)
        songRepo.setHealth(songId, health.raw)
        refreshPlaylistProblemCountsInternal()  // 健康状态变了 → 重算歌单问题计数
    }

    fun setPlaylistBgStyle(playlistId: Long, json: String?) = viewModelScope.launch {
        // null is stored as an empty string.
        playlistRepo.setBgStyle(playlistId, json ?: "")
    }

    fun applyBgStyleToAll(json: String?): Job = viewModelScope.launch {
        // Like setPlaylistBgStyle, null becomes an empty string for every playlist.
        playlistRepo.applyBgStyleToAll(json ?: "")
    }

    private fun persistState() {
        // Goes through flushPlaybackState, so the save runs in the background.
        flushPlaybackState()
    }

    fun flushPlaybackState() {
        // Launched in the background, so this returns before the write completes.
        viewModelScope.launch { savePlayback() }
    }

    private suspend fun savePlayback() {
        // The live player state is read here and written as one row.
        val state = playerState.value
        // When nothing is current, just persist user preferences (mode, volume),
        // preserving the previously-saved playlist/song.
        if (state.currentMediaId == null) {
            // Starts from a default entity when nothing is stored, then overwrites only mode and
            // volume.
            val existing = playlistRepo.getPlaybackState() ?: PlaybackStateEntity()
            playlistRepo.savePlaybackState(
                existing.copy(playMode = state.playMode.ordinal, volume = _volumeLevel.value)
            )
            return
        }
        // The id is kept only when the media id parses as a Long; otherwise lastSongId is null.
        playlistRepo.savePlaybackState(
            PlaybackStateEntity(
                lastPlaylistId = state.currentPlaylistId,
                lastSongId = state.currentMediaId.toLongOrNull(),
                positionMs = state.positionMs,
                playMode = state.playMode.ordinal,
                volume = _volumeLevel.value
            )
        )
    }

    private fun copyTextToClipboard(text: String?) {
        val clipboard = getApplication<Application>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The label is a fixed string; the text is the link given, which may be null.
        clipboard.setPrimaryClip(ClipData.newPlainText("示例分享链接", text))
    }

    private fun sortSongsForPlaylist(
        songs: List<SongEntity>,
        playlists: List<PlaylistEntity>,
        playlistId: Long?
    ): List<SongEntity> {
        // All songs are returned in repository order, with no sorting.
        if (playlistId == null) return songs
        val pl = playlists.firstOrNull { it.id == playlistId }
        // Sort type 0 is used when the playlist is not found
        return songs.sortedForPlaylist(pl?.sortType ?: 0)
    }
}
