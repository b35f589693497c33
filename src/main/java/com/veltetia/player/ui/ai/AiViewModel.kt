/*
 * Supports the AI music screen: it exposes the cloud client's state and the playlists as
 * StateFlows, and on creation, if a user is logged in, it recovers pending AI tasks once. A
 * finished track is imported by downloading it to app storage, upserting it into the song library
 * under a negative id derived from the task and track, and reading it back. The returned song id
 * can then go into an existing or a new playlist. Disk, network and database work runs on the IO
 * dispatcher.
 */
package com.veltetia.player.ui.ai

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.AppContainer
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.cloud.AiTask
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.CloudUiState
import com.veltetia.player.cloud.aiContentUrl
import com.veltetia.player.cloud.aiRecoverPendingTasks
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class AiViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast requires the application class to be VeltetiaApp; any other Application throws
     * ClassCastException here, while the ViewModel is being built.
     */
    private val container: AppContainer = (app as VeltetiaApp).container
    val cloud: CloudClient = container.cloudClient

    private val songRepo: SongRepository = container.songRepository
    private val playlistRepository: PlaylistRepository = container.playlistRepository
    val cloudState: StateFlow<CloudUiState> = cloud.state

    /**
     * Eager sharing starts collecting at once and keeps going for the ViewModel's life, so value
     * is an empty list only until the repository first emits.
     */
    val playlists: StateFlow<List<PlaylistEntity>> = playlistRepository.playlists.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        emptyList(),
    )

    /** Pending-task recovery, started with the ViewModel; the task list waits for it. */
    val recovery: Job = viewModelScope.launch {
        // The login check reads the state at launch time only; a login made later does not rerun
        // recovery.
        if (!isLoggedIn()) return@launch
        // runCatching drops any recovery failure, so the job still completes normally.
        runCatching { cloud.aiRecoverPendingTasks() }
    }

    fun isLoggedIn(): Boolean = cloudState.value.user != null

    fun errorMessage(t: Throwable): String = cloud.userMessage(t)

    fun errorCode(t: Throwable): String = cloud.errorCode(t)

    suspend fun downloadTrack(taskId: String, trackId: String, mime: String): File =
        withContext(Dispatchers.IO) {
            val dir = File(getApplication<Application>().filesDir, "ai-music").apply { mkdirs() }
            // Checks run in order, so "audio/mp4" gives m4a, "audio/x-wav" gives wav, and an
            // unmatched type such as "audio/mpeg" falls back to mp3.
            val ext = when {
                mime.contains("flac", true) -> "flac"
                mime.contains("wav", true) -> "wav"
                mime.contains("ogg", true) || mime.contains("opus", true) -> "ogg"
                mime.contains("m4a", true) || mime.contains("mp4", true) -> "m4a"
                else -> "mp3"
            }
            // Slashes become underscores so the ids cannot add path segments. For example, task
            // "a/b" with track "7" and mime flac becomes "a_b-7.flac".
            val target = File(dir, "${taskId.replace('/', '_')}-${trackId.replace('/', '_')}.$ext")
            // A non-empty file from an earlier download is reused without any network call.
            if (target.isFile && target.length() > 0L) return@withContext target

            // The body is written to a ".part" file and renamed only after its size is checked, so
            // a broken transfer never leaves a partial file under the final name.
            val temp = File(dir, "${target.name}.part")
            val connection = URL(cloud.aiContentUrl(taskId, trackId, false)).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.instanceFollowRedirects = true
            try {
                if (connection.responseCode !in 200..299) error("音频下载失败 (HTTP ${connection.responseCode})")
                connection.inputStream.use { input -> temp.outputStream().use { output -> input.copyTo(output) } }
                if (temp.length() <= 0L) error("音频文件为空")
                if (!temp.renameTo(target)) error("保存音频失败")
            } finally {
                connection.disconnect()
                // After a successful rename the temp file no longer exists, so this delete only
                // cleans up after a failure.
                temp.delete()
            }
            if (!target.isFile || target.length() <= 0L) error("音频下载失败，请重试")
            target
        }

    suspend fun importTrackToLibrary(task: AiTask, trackSeq: Int): SongEntity = withContext(Dispatchers.IO) {
        // Tracks are matched by seq, not by list position, and a missing result or seq fails at
        // once.
        val track = task.result?.tracks?.firstOrNull { it.seq == trackSeq } ?: error("曲目不存在")
        val file = downloadTrack(task.taskId, track.trackId, track.mime)
        val mediaStoreId = stableMediaId(task.taskId, track.trackId)
        val entity = SongEntity(
            id = 0L,
            mediaStoreId = mediaStoreId,
            title = track.title.takeIf { it.isNotBlank() } ?: "AI 生成 ${track.seq + 1}",
            displayTitle = track.title.takeIf { it.isNotBlank() } ?: "AI 生成 ${track.seq + 1}",
            artist = "知予 AI",
            album = "AI 生成",
            duration = track.durationSeconds * 1000L,
            uri = Uri.fromFile(file).toString(),
            albumId = 0L,
            dateAdded = System.currentTimeMillis() / 1000L,
            dataPath = file.absolutePath,
        )
        songRepo.upsertExternal(entity)
        // The entity is built with id 0, so the stored row is read back by mediaStoreId to get its
        // real id.
        songRepo.findByMediaStoreId(mediaStoreId) ?: error("导入曲库失败，请重试")
    }

    suspend fun addSongToPlaylist(playlistId: Long, songId: Long) = withContext(Dispatchers.IO) {
        playlistRepository.addSong(playlistId, songId)
    }

    suspend fun createPlaylistWithSong(name: String, songId: Long): Long = withContext(Dispatchers.IO) {
        val id = playlistRepository.createPlaylist(name)
        playlistRepository.addSong(id, songId)
        id
    }

    // Deterministic negative id derived from the task and track ids.
    private fun stableMediaId(taskId: String, trackId: String): Long =
        -abs("$taskId#$trackId".hashCode().toLong()).coerceAtLeast(1L)
}
