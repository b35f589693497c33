package com.veltetia.player.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val context: Context = application.applicationContext
    private val songRepo = SongRepository(context)
    private val playlistRepo = PlaylistRepository(context)

    private val _selectedPlaylistId = MutableStateFlow<Long?>(null)
    private val _canUndoBatch = MutableStateFlow(false)

    enum class BatchMoveTarget { FRONT, BACK }

    fun batchMoveInCurrentList(songIds: List<Long>, target: BatchMoveTarget) = viewModelScope.launch {
        // With no playlist selected nothing moves and no undo is registered.
        val playlistId = _selectedPlaylistId.value ?: return@launch
        val originalOrder = playlistRepo.songIdsInPlaylist(playlistId)
        // Selected songs keep their current playlist order, not the order of songIds. Ids that are
        // not in the playlist are ignored.
        val selectedOrdered = originalOrder.filter { it in songIds }
        val remainingOrdered = originalOrder.filter { it !in songIds }
        val newOrder = when (target) {
            BatchMoveTarget.FRONT -> selectedOrdered + remainingOrdered
            BatchMoveTarget.BACK -> remainingOrdered + selectedOrdered
        }
        playlistRepo.reorder(playlistId, newOrder)
        // Undo restores the order the playlist had before the move
        registerUndo { playlistRepo.reorder(playlistId, originalOrder) }
    }

    fun batchMoveToIndex(songIds: List<Long>, oneBasedIndex: Int) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        val originalOrder = playlistRepo.songIdsInPlaylist(playlistId)
        // Selected songs keep their current playlist order, not the order of songIds. Ids that are
        // not in the playlist are ignored.
        val selectedOrdered = originalOrder.filter { it in songIds }
        val remainingOrdered = originalOrder.filter { it !in songIds }
        // The one-based position counts only the unselected songs and is clamped. With 5 songs and
        // 2 selected, index 10 gives insertAt 3 (the end), and index 0 or less gives the front.
        val insertAt = (oneBasedIndex - 1).coerceIn(0, remainingOrdered.size)
        val newOrder = remainingOrdered.toMutableList()
        newOrder.addAll(insertAt, selectedOrdered)
        playlistRepo.reorder(playlistId, newOrder)
        registerUndo { playlistRepo.reorder(playlistId, originalOrder) }
    }

    fun undoBatch() {
        val undo = pendingUndo ?: return
        // Cleared before running, so a repeated call cannot apply the same undo twice.
        pendingUndo = null
        _canUndoBatch.value = false
        undo()
    }

    private var pendingUndo: (() -> Unit)? = null

    private fun registerUndo(undo: suspend () -> Unit) {
        // Only one undo is held, so each new batch move replaces the previous one. The launch lets
        // undoBatch stay non-suspending, and the reorder finishes after undoBatch returns.
        pendingUndo = { viewModelScope.launch { undo() } }
        _canUndoBatch.value = true
    }

    fun checkSingleHealth(songId: Long) {
        checkHealth(listOf(songId), _selectedPlaylistId.value)
    }

    fun checkCurrentPlaylistHealth() = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        val songIds = playlistRepo.songIdsInPlaylist(playlistId)
        checkHealth(songIds, playlistId)
    }

    fun checkPlaylistHealth(playlistId: Long) = viewModelScope.launch {
        val songIds = playlistRepo.songIdsInPlaylist(playlistId)
        checkHealth(songIds, playlistId)
    }

    fun checkLibraryHealth() = viewModelScope.launch {
        val allIds = songRepo.allSongIds()
        checkHealth(allIds, null)
    }

    fun checkSelectedHealth(songIds: List<Long>) {
        checkHealth(songIds, _selectedPlaylistId.value)
    }

    fun cancelHealthCheck() {
        healthJob?.cancel()
        healthJob = null
    }

    private var healthJob: Job? = null
    private val _healthReport = MutableStateFlow<HealthReport?>(null)

    fun dismissHealthReport() { _healthReport.value = null }
}
