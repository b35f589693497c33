package com.veltetia.player.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val songRepo = SongRepository(application)
    private val playlistRepo = PlaylistRepository(application)
    private val _selectedPlaylistId = MutableStateFlow<Long?>(null)

    fun renamePlaylist(id: Long, name: String) = viewModelScope.launch { playlistRepo.renamePlaylist(id, name) }

    /** 删除歌单；若删的是当前选中的歌单，则清空选中状态。*/
    fun deletePlaylist(id: Long) = viewModelScope.launch {
        playlistRepo.deletePlaylist(id)
        // The check runs after the delete finishes, so the selection is cleared only if it still
        // points at the removed playlist.
        if (_selectedPlaylistId.value == id) _selectedPlaylistId.value = null
    }
    fun addToPlaylist(playlistId: Long, songId: Long) = viewModelScope.launch { playlistRepo.addSong(playlistId, songId) }

    /** 批量加入：去重后一次性交给仓库。*/
    fun addSongsToPlaylist(playlistId: Long, songIds: List<Long>) = viewModelScope.launch {
        // distinct keeps first occurrences in order, so [7, 2, 7, 9] becomes [7, 2, 9].
        playlistRepo.addSongs(playlistId, songIds.distinct())
    }

    /** 多选 → 新建歌单：建后自动切到该歌单，去重后的 id 直接灌入。*/
    fun addSongsToNewPlaylist(name: String, songIds: List<Long>) = viewModelScope.launch {
        val id = playlistRepo.createPlaylist(name)
        playlistRepo.addSongs(id, songIds.distinct())
        // Selection switches only after the songs are stored, so anything observing the selected
        // id sees the new playlist already filled. If creation or insertion throws, the selection
        // is left unchanged.
        _selectedPlaylistId.value = id
    }
    fun addToNewPlaylist(name: String, songId: Long) = viewModelScope.launch {
        val id = playlistRepo.createPlaylist(name); playlistRepo.addSong(id, songId); _selectedPlaylistId.value = id
    }
    /** 把歌从当前歌单移除；没有选中歌单时什么都不做。*/
    fun removeFromCurrentPlaylist(songId: Long) = viewModelScope.launch {
        val pid = _selectedPlaylistId.value ?: return@launch
        playlistRepo.removeSong(pid, songId)
    }
    /** 改歌名只改显示名。*/
    fun renameSong(songId: Long, newTitle: String) = viewModelScope.launch {
        songRepo.renameDisplay(songId, newTitle)
    }

    /** 把 [newOrderedSongIds] 作为当前歌单的新顺序写回。*/
    fun reorderCurrentPlaylist(newOrderedSongIds: List<Long>) = viewModelScope.launch {
        // With no playlist selected the new order is dropped.
        val pid = _selectedPlaylistId.value ?: return@launch
        playlistRepo.reorder(pid, newOrderedSongIds)
    }

}
