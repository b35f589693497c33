package com.veltetia.player.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.veltetia.player.cloud.CloudSyncResult
import com.veltetia.player.cloud.RemotePlaylist
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.player.PlaybackMode
import com.veltetia.player.player.PlayerController
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

class AppViewModel(
    application: Application,
    private val songRepo: SongRepository,
    private val playlistRepo: PlaylistRepository,
    private val player: PlayerController
) : AndroidViewModel(application) {

    val playlists: StateFlow<List<PlaylistEntity>> = playlistRepo.getPlaylists()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Applies a remote library snapshot to local storage: songs, playlists, optionally the
     * playlist order and optionally the playback state.
     */
    private suspend fun applyRemoteLibrary(
        result: CloudSyncResult,
        applyPlayback: Boolean,
        applyPlaylistOrder: Boolean
    ) {
        val songIdByUuid = mutableMapOf<String, Long>()
        result.library.songs.forEach { remote ->
            val mediaFile = remote.sha256?.let { result.downloadedFiles[it] }
            val syncMediaId = stableRemoteMediaId(remote.uuid)
            // Falls back to the media id derived from the UUID, so a row written by an earlier
            // sync is updated rather than duplicated.
            val existing = songRepo.findBySyncUuid(remote.uuid) ?: songRepo.findByMediaStoreId(syncMediaId)
            // Without a downloaded file or a local row there is nothing to play, so the song is skipped.
            val mediaUri = mediaFile?.let { Uri.fromFile(it).toString() } ?: existing?.uri ?: return@forEach
            val localPath = mediaFile?.absolutePath ?: existing?.dataPath.orEmpty()
            val localFingerprint = existing?.health.orEmpty()
            // Order of preference: a recognized remote health, then the existing local value, then
            // "unknown" if a file path exists.
            val locallyVerifiedHealth = when {
                SongHealth.isRecognized(remote.health) -> remote.health!!
                localFingerprint.isNotBlank() -> localFingerprint
                localPath.isNotBlank() -> "unknown"
                else -> "missing"
            }
            val entity = SongEntity(
                id = existing?.id ?: 0L,
                mediaStoreId = syncMediaId,
                title = remote.title,
                displayTitle = remote.displayTitle,
                artist = remote.artist,
                album = remote.album,
                durationMs = remote.durationMs,
                uri = mediaUri,
                albumId = 0L,
                dateAdded = System.currentTimeMillis() / 1000L,
                dataPath = localPath,
                lyricsUri = existing?.lyricsUri.orEmpty(),
                playStartMs = remote.playStartMs,
                playEndMs = remote.playEndMs,
                syncUuid = remote.uuid,
                health = locallyVerifiedHealth
            )
            songIdByUuid[remote.uuid] = songRepo.upsertExternal(entity)
        }

        result.library.playlists.forEach { remote ->
            val existing = playlistRepo.findPlaylistBySyncUuid(remote.uuid)
                ?: playlistRepo.findPlaylistById(playlistRepo.createPlaylist(remote.name, remote.uuid))
            existing?.let { local ->
                playlistRepo.setSortType(local.id, remote.sortType)
                remote.bgStyleJson?.let { playlistRepo.setBgStyle(local.id, it) }
                // Songs skipped above have no id here and are left out of the member order.
                playlistRepo.mergeMemberOrder(local.id, remote.songUuids.mapNotNull { songIdByUuid[it] })
            }
        }

        if (applyPlaylistOrder) {
            // Sorts by remote position, with equal positions keeping their snapshot order.
            val orderedPlaylistIds = result.library.playlists.withIndex()
                .sortedWith(compareBy<IndexedValue<RemotePlaylist>> { it.value.position }.thenBy { it.index })
                .mapNotNull { playlistRepo.findPlaylistBySyncUuid(it.value.uuid)?.id }
            if (orderedPlaylistIds.isNotEmpty()) {
                val currentIds = playlistRepo.getPlaylists().first().map { it.id }
                // Remote order comes first and local playlists missing from the snapshot follow in
                // their current order; distinct keeps first occurrences, so remote [B, A] with
                // local [A, B, C] gives [B, A, C].
                playlistRepo.reorderPlaylists((orderedPlaylistIds + currentIds).distinct())
            }
        }

        // Playback runs after songs and playlists are stored so its UUIDs can resolve to local
        // ids.
        if (!applyPlayback) return

        val remotePlayback = result.library.playbackState ?: return
        // Prefers ids from this pass, then rows stored by earlier syncs.
        val songId = remotePlayback.songUuid?.let { songIdByUuid[it] ?: songRepo.findBySyncUuid(it)?.id }
        val playlistId = remotePlayback.playlistUuid?.let { playlistRepo.findPlaylistBySyncUuid(it)?.id }
        // A negative volume means no value and leaves the volume unchanged. Otherwise a 0–100
        // percentage is scaled with integer division: 50 with maxVolume 15 gives 750 / 100 = 7.
        val appVolume = if (remotePlayback.volume < 0) -1 else {
            remotePlayback.volume.coerceIn(0, 100) * maxVolume / 100
        }
        playlistRepo.savePlaybackState(
            PlaybackStateEntity(
                playlistId = playlistId,
                songId = songId,
                positionMs = remotePlayback.positionMs.coerceAtLeast(0L),
                playMode = remotePlayback.playMode,
                volume = appVolume
            )
        )
        player.setMode(PlaybackMode.fromOrdinal(remotePlayback.playMode))
        if (appVolume >= 0) {
            setVolume(appVolume)
        }
    }
}
