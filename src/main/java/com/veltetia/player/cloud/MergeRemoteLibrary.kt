package com.veltetia.player.cloud

import android.net.Uri
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import java.util.UUID
import kotlinx.coroutines.flow.first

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

/**
 * Applies a remote library snapshot to local storage: songs, playlists, optionally the
 * playlist order and optionally the playback state (AppViewModel.applyRemoteLibrary).
 * Returns the playback state it saved, or null when none was applied; the caller sets the
 * player's mode and, when the volume is not negative, the volume from it.
 */
suspend fun mergeRemoteLibrary(
    songRepo: SongRepository,
    playlistRepo: PlaylistRepository,
    result: CloudSyncResult,
    maxVolume: Int,
    applyPlayback: Boolean = true,
    applyPlaylistOrder: Boolean = true
): PlaybackStateEntity? {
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
            duration = remote.durationMs,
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
        // Sorts by remote orderIndex, with equal positions keeping their snapshot order.
        val orderedPlaylistIds = result.library.playlists.withIndex()
            .sortedWith(compareBy<IndexedValue<RemotePlaylist>> { it.value.orderIndex }.thenBy { it.index })
            .mapNotNull { playlistRepo.findPlaylistBySyncUuid(it.value.uuid)?.id }
        if (orderedPlaylistIds.isNotEmpty()) {
            val currentIds = playlistRepo.playlists.first().map { it.id }
            // Remote order comes first and local playlists missing from the snapshot follow in
            // their current order; distinct keeps first occurrences, so remote [B, A] with
            // local [A, B, C] gives [B, A, C].
            playlistRepo.reorderPlaylists((orderedPlaylistIds + currentIds).distinct())
        }
    }

    // Playback runs after songs and playlists are stored so its UUIDs can resolve to local
    // ids.
    if (!applyPlayback) return null

    val remotePlayback = result.library.playbackState ?: return null
    // Prefers ids from this pass, then rows stored by earlier syncs.
    val songId = remotePlayback.songUuid?.let { songIdByUuid[it] ?: songRepo.findBySyncUuid(it)?.id }
    val playlistId = remotePlayback.playlistUuid?.let { playlistRepo.findPlaylistBySyncUuid(it)?.id }
    // A negative volume means no value and leaves the volume unchanged. Otherwise a 0–100
    // percentage is scaled with integer division: 50 with maxVolume 15 gives 750 / 100 = 7.
    val appVolume = if (remotePlayback.volume < 0) -1 else {
        remotePlayback.volume.coerceIn(0, 100) * maxVolume / 100
    }
    val state = PlaybackStateEntity(
        lastPlaylistId = playlistId,
        lastSongId = songId,
        positionMs = remotePlayback.positionMs.coerceAtLeast(0L),
        playMode = remotePlayback.playMode,
        volume = appVolume
    )
    playlistRepo.savePlaybackState(state)
    return state
}
