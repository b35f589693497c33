package com.veltetia.player.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext

class AppViewModel(
    application: Application,
    internal val songRepo: SongRepository,
    internal val playlistRepo: PlaylistRepository,
) : AndroidViewModel(application) {

    // ── 歌单 ──────────────────────────────────────────────────────
    val playlists: StateFlow<List<PlaylistEntity>> =
        playlistRepo.playlists.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // ── 健康检测 ──────────────────────────────────────────────────
    private val _isCheckingHealth = MutableStateFlow(false)

    /** 是否正在进行健康检测 */
    val isCheckingHealth: StateFlow<Boolean> = _isCheckingHealth.asStateFlow()

    private val _healthProgress = MutableStateFlow(0 to 0)

    /** 健康检测进度 (current, total) */
    val healthProgress: StateFlow<Pair<Int, Int>> = _healthProgress.asStateFlow()

    private val _healthReport = MutableStateFlow<HealthReport?>(null)

    /** 健康检测报告 */
    val healthReport: StateFlow<HealthReport?> = _healthReport.asStateFlow()

    private var healthJob: Job? = null

    private val _playlistProblemCounts = MutableStateFlow<Map<Long, Int>>(emptyMap())

    /**
     * 歌单问题歌曲数量映射：playlistId -> 问题歌曲数。
     * 仅包含有问题歌曲的歌单。
     */
    val playlistProblemCounts: StateFlow<Map<Long, Int>> = _playlistProblemCounts.asStateFlow()

    private suspend fun refreshPlaylistProblemCountsInternal() {
        val counts = mutableMapOf<Long, Int>()
        // Reads one snapshot of the playlists instead of collecting updates.
        val pls = playlistRepo.playlists.first()
        for (pl in pls) {
            val songs = playlistRepo.playlistSongs(pl.id).first()
            val count = songs.count { SongHealth.parse(it.health).isProblem }
            // Playlists with no problem songs are left out, and the whole map is replaced on each
            // refresh.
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
        // A call made while a check is already running is dropped, not queued, and an empty list
        // never starts a check.
        if (songIds.isEmpty() || _isCheckingHealth.value) return
        healthJob = viewModelScope.launch {
            _isCheckingHealth.value = true
            // The total counts every requested id, including ids that findById does not resolve,
            // so it can exceed the number of songs checked.
            _healthProgress.value = 0 to songIds.size
            val songs = songIds.mapNotNull { id -> songRepo.findById(id) }
            // Child coroutines may add results concurrently, so the list is synchronized.
            val resultEntities = Collections.synchronizedList(mutableListOf<SongEntity>())
            val completed = AtomicInteger(0)
            // At most four permits can be held at once.
            val semaphore = Semaphore(4)
            try {
                // coroutineScope 确保所有子协程在返回前完成，
                // 取消信号能正确传播到每个 checkSongHealth。
                coroutineScope {
                    checkSongHealth(
                        songs, semaphore, resultEntities,
                        completed, songIds.size
                    )
                }
            } catch (e: CancellationException) {
                // 取消后不再向外抛出，统一在 finally 中收尾
            } finally {
                // NonCancellable lets the results gathered so far be saved and the checking state
                // reset even when the job is cancelled or the ViewModel is cleared.
                withContext(NonCancellable) {
                    finishHealthCheck(resultEntities, songs, songIds, scopePlaylistId)
                }
            }
        }
    }

    fun removeAllProblems(report: HealthReport) {
        val allIds = report.missing.map { it.id } + report.broken.map { it.id }
        if (allIds.isEmpty()) return
        batchRemoveRecords(allIds)
        // The report is dropped once its songs are removed, since its entries no longer exist.
        _healthReport.value = null
    }

    // ── 重新定位 ──────────────────────────────────────────────────
    fun relocateSong(songId: Long, uri: Uri) {
        viewModelScope.launch {
            relocateSongTask(songId, uri)
        }
    }

    fun setPlaylistBgStyle(playlistId: Long, json: String?) = viewModelScope.launch {
        // A null style is stored as an empty string.
        playlistRepo.setBgStyle(playlistId, json ?: "")
    }
}
