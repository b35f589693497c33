package com.veltetia.player.ui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.player.PlayerState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
    private val playlistRepo: PlaylistRepository
) : AndroidViewModel(application) {

    enum class BatchMoveTarget { FRONT, BACK }

    private val _volumeLevel = MutableStateFlow(70)

    private data class CloudPlaybackSnapshot(
        val state: PlaybackStateEntity?,
        val songUuid: String?,
        val playlistUuid: String?
    )

    private fun persistState() {
        flushPlaybackState()
    }

    fun flushPlaybackState() {
        // The save runs asynchronously and stops if the ViewModel's scope is cancelled first.
        viewModelScope.launch { savePlayback() }
    }

    private suspend fun savePlayback() {
        val state = playerState.value
        // When nothing is current, just persist user preferences (mode, volume),
        // preserving the previously-saved playlist/song.
        if (state.currentMediaId == null) {
            // Falls back to a default entity when nothing was saved yet, so the first save still
            // records mode and volume.
            val existing = playlistRepo.getPlaybackState() ?: PlaybackStateEntity()
            playlistRepo.savePlaybackState(
                existing.copy(playMode = state.playMode.ordinal, volume = _volumeLevel.value)
            )
            return
        }
        // A non-numeric media id is saved as a null song id. Play mode is stored by ordinal, so
        // reordering the play mode enum changes what saved rows mean.
        playlistRepo.savePlaybackState(
            PlaybackStateEntity(
                currentPlaylistId = state.currentPlaylistId,
                currentSongId = state.currentMediaId?.toLongOrNull(),
                positionMs = state.positionMs,
                playMode = state.playMode.ordinal,
                volume = _volumeLevel.value
            )
        )
    }

    fun applyBgStyleToAll(json: String?): Job = viewModelScope.launch {
        // Null is applied as an empty string to every item.
        playlistRepo.applyBgStyleToAll(json ?: "")
    }

    private fun copyTextToClipboard(text: String?) {
        val clipboard = getApplication<Application>()
            .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("示例分享链接", text))
    }

}
