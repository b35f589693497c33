package com.veltetia.player.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.data.media.SafImporter
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Throws ClassCastException unless the application is a VeltetiaApplication.
     */
    private val container = (app as VeltetiaApplication).container
    val songRepo = container.songRepository
    val playlistRepo = container.playlistRepository
    /**
     * Null means no playlist is selected. Every add and import below then does nothing.
     */
    private val _selectedPlaylistId = MutableStateFlow<Long?>(null)
    fun reorderPlaylists(newOrderedPlaylistIds: List<Long>) = viewModelScope.launch { playlistRepo.reorderPlaylists(newOrderedPlaylistIds) }

    fun addSongIdsToCurrentPlaylist(songIds: List<Long>) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        playlistRepo.addSongs(playlistId, songIds)
    }

    fun addFolderToCurrentPlaylist(songIds: List<Long>) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        playlistRepo.addSongs(playlistId, songIds)
    }

    fun importFilesToCurrentPlaylist(uris: List<Uri>) = viewModelScope.launch {
        // With no playlist selected the import stops here, before any permission is taken or file
        // is read.
        val playlistId = _selectedPlaylistId.value ?: return@launch
        // Persisting read grants first keeps the imported URIs readable after the app restarts. A
        // URI whose grant cannot be persisted is still imported.
        takePersistablePermissions(uris)
        val songIds = SafImporter.importFiles(getApplication(), uris).map { songRepo.upsertExternal(it) }
        playlistRepo.addSongs(playlistId, songIds)
    }

    fun importFolderToCurrentPlaylist(treeUri: Uri) = viewModelScope.launch {
        val playlistId = _selectedPlaylistId.value ?: return@launch
        // A failed grant on the tree is ignored and the folder is still imported.
        runCatching { getApplication<Application>().contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        val songIds = SafImporter.importFolder(getApplication(), treeUri).map { songRepo.upsertExternal(it) }
        playlistRepo.addSongs(playlistId, songIds)
    }

    // Failures to persist a grant are ignored per URI.
    private fun takePersistablePermissions(uris: List<Uri>) {
        val resolver = getApplication<Application>().contentResolver
        uris.forEach { uri -> runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) } }
    }
}
