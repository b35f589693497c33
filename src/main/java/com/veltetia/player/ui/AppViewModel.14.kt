package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.data.db.LocalDatabase
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.player.PlayerState
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val context = application.applicationContext
    private val database = LocalDatabase.getInstance(context)
    internal val songRepo = SongRepository(context, database)
    internal val playlistRepo = PlaylistRepository(database)

    // Maps a remote sync UUID to a stable, strictly negative local media id.
    private fun stableRemoteMediaId(uuid: String): Long {
        // Throws IllegalArgumentException when the string is not in UUID form.
        val parsed = UUID.fromString(uuid)
        val combined = parsed.mostSignificantBits xor parsed.leastSignificantBits
        // abs(Long.MIN_VALUE) stays negative, so coerceAtLeast turns it into 1, as it does 0; both
        // give -1. Results always fall in -Long.MAX_VALUE..-1, so they can never clash with
        // non-negative local ids.
        return -kotlin.math.abs(combined).coerceAtLeast(1L)
    }

    private val playerState: StateFlow<PlayerState> = player.state

    private val playlists: StateFlow<List<PlaylistEntity>> = playlistRepo.playlists
    private val _selectedPlaylistId = MutableStateFlow<Long?>(null)
    private val _selectionMode = MutableStateFlow(false)
    private val _selectedSongIds = MutableStateFlow<Set<Long>>(emptySet())
    private var currentOrder: List<Long> = emptyList()

    private val _volumeLevel = MutableStateFlow(playerState.value.volumeLevel)

    suspend fun cloudPlayback(
        songs: List<SongEntity>,
        playlists: List<PlaylistEntity>
    ): CloudPlaybackSnapshot {
        val state = playerState.value
        val currentSong = state.currentMediaId?.toLongOrNull()?.let { id ->
            songs.firstOrNull { it.id == id }
        }
        val currentPlaylist = state.currentPlaylistId?.let { id ->
            playlists.firstOrNull { it.id == id }
        }
        val saved = playlistRepo.getPlaybackState()
        // Falls back to the saved state when the current media id is not numeric or names no song
        // in the given list.
        val currentPlaybackState = if (currentSong != null) {
            PlaybackStateEntity(
                lastPlaylistId = state.currentPlaylistId,
                lastSongId = currentSong.id,
                lastPositionMs = state.positionMs,
                playMode = state.playMode.ordinal,
                volumeLevel = if (maxVolume > 0) {
                    (_volumeLevel.value * 100 / maxVolume)
                } else 0
            )
        } else saved
        return CloudPlaybackSnapshot(
            playbackState = currentPlaybackState,
            lastSongSyncUuid = currentSong?.syncUuid ?: saved?.lastSongId?.let { id ->
                songs.firstOrNull { it.id == id }?.syncUuid
            },
            lastPlaylistSyncUuid = currentPlaylist?.syncUuid ?: saved?.lastPlaylistId?.let { id ->
                playlists.firstOrNull { it.id == id }?.syncUuid
            }
        )
    }

    fun isSongSelected(songId: Long): Boolean = _selectedSongIds.value.contains(songId)

    fun enterSelectionMode(songId: Long? = null) {
        _selectionMode.value = true
        // Without an id, any earlier selection is kept.
        if (songId != null) _selectedSongIds.value = setOf(songId)
    }

    fun exitSelectionMode() {
        _selectionMode.value = false
        _selectedSongIds.value = emptySet()
    }

    fun toggleSelection(songId: Long) {
        val current = _selectedSongIds.value
        _selectedSongIds.value = if (current.contains(songId)) current - songId else current + songId
    }

    fun selectAll() {
        _selectedSongIds.value = currentOrder.toSet()
    }

    fun batchAddToPlaylist(songIds: List<Long>, playlistId: Long): Job =
        viewModelScope.launch {
            // Duplicates are dropped so each song is added once.
            playlistRepo.addSongs(playlistId, songIds.distinct())
            exitSelectionMode()
        }

    fun batchRemoveFromCurrentList(songIds: List<Long>): Job =
        viewModelScope.launch {
            // With no playlist selected, nothing changes and selection mode stays on.
            val pid = _selectedPlaylistId.value ?: return@launch
            // The membership snapshot is taken before removal so that undo can re-add it.
            val before = playlistRepo.songIdsInPlaylist(pid)
            playlistRepo.removeSongs(pid, songIds)
            registerUndo { playlistRepo.addSongs(pid, before) }
            songIds.forEach { player.removeFromQueue(it) }
            exitSelectionMode()
        }

    fun batchRemoveRecords(songIds: List<Long>): Job =
        viewModelScope.launch {
            songRepo.removeRecords(songIds)
            songIds.forEach { player.removeFromQueue(it) }
            refreshPlaylistProblemCountsInternal()
            exitSelectionMode()
        }

}
