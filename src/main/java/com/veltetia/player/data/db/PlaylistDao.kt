/*
 * Room data-access interface for playlists, their song membership and the one-row playback state.
 * Playlists and membership rows each carry an orderIndex. maxPlaylistOrderIndex and maxOrderIndex
 * return the highest one, or -1 when none exists, so adding one gives the next free slot.
 * Reordering rewrites orderIndex per playlist id or per song. The observe queries return Flows
 * that Room re-emits whenever a table they read changes. The suspend queries do one-off reads and
 * writes.
 */
package com.veltetia.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PlaylistDao {
    /**
     * Ties on orderIndex, such as several rows left at the default 0, fall back to creation order
     * by id.
     */
    @Query("SELECT * FROM playlists ORDER BY orderIndex ASC, id ASC")
    fun observePlaylists(): Flow<List<PlaylistEntity>>

    @Insert
    suspend fun insertPlaylist(playlist: PlaylistEntity): Long

    /**
     * Only the playlists row is removed. Its playlist_songs rows stay until clearPlaylist deletes
     * them.
     */
    @Query("DELETE FROM playlists WHERE id = :id")
    suspend fun deletePlaylist(id: Long)

    @Query("UPDATE playlists SET name = :name WHERE id = :id")
    suspend fun renamePlaylist(id: Long, name: String)

    /**
     * The SQL comparison yields 1 when the song is already in the playlist and 0 otherwise,
     * despite the count-style name.
     */
    @Query("SELECT COUNT(*) > 0 FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun countInPlaylist(playlistId: Long, songId: Long): Int

    /**
     * With the unique (playlistId, songId) index, adding a song that is already present deletes
     * the old row and inserts the new one. The song gets a new id and the orderIndex passed in.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRelation(relation: PlaylistSongEntity): Long

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun removeSong(playlistId: Long, songId: Long)

    @Query("DELETE FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun clearPlaylist(playlistId: Long)

    @Query(
        """
        SELECT s.* FROM songs s
        INNER JOIN playlist_songs ps ON s.id = ps.songId
        WHERE ps.playlistId = :playlistId
        ORDER BY ps.orderIndex ASC
        """
    )
    /**
     * Order comes from the membership row's orderIndex, not from any song column. The Flow
     * re-emits when either songs or playlist_songs changes.
     */
    fun observePlaylistSongs(playlistId: Long): Flow<List<SongEntity>>

    /**
     * An empty playlist gives -1, so the first appended song gets 0. Indices 0..4 give 4, so the
     * next append gets 5.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), -1) FROM playlist_songs WHERE playlistId = :playlistId")
    suspend fun maxOrderIndex(playlistId: Long): Int

    @Query("UPDATE playlists SET sortType = :sortType WHERE id = :id")
    suspend fun updateSortType(id: Long, sortType: Int)

    @Query("UPDATE playlist_songs SET orderIndex = :order WHERE playlistId = :playlistId AND songId = :songId")
    suspend fun updateOrderBySong(playlistId: Long, songId: Long, order: Int)

    /**
     * Same -1 fallback as maxOrderIndex, applied across all playlists.
     */
    @Query("SELECT COALESCE(MAX(orderIndex), -1) FROM playlists")
    suspend fun maxPlaylistOrderIndex(): Int

    @Query("UPDATE playlists SET orderIndex = :orderIndex WHERE id = :id")
    suspend fun updatePlaylistOrder(id: Long, orderIndex: Int)

    @Query("UPDATE playlists SET syncUuid = :syncUuid WHERE id = :id")
    suspend fun updateSyncUuid(id: Long, syncUuid: String)

    /**
     * LIMIT 1 returns the first match, because nothing in the schema makes syncUuid unique.
     */
    @Query("SELECT * FROM playlists WHERE syncUuid = :syncUuid LIMIT 1")
    suspend fun findPlaylistBySyncUuid(syncUuid: String): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE name = :name LIMIT 1")
    suspend fun findPlaylistByName(name: String): PlaylistEntity?

    @Query("SELECT * FROM playlists WHERE id = :id")
    suspend fun findPlaylistById(id: Long): PlaylistEntity?

    @Query("SELECT * FROM playlists ORDER BY orderIndex ASC, id ASC")
    suspend fun getAllOnce(): List<PlaylistEntity>

    // ===== PlaybackState =====
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun savePlaybackState(state: PlaybackStateEntity)

    /**
     * Reads the fixed id 1 that the entity defaults to. Returns null before any state is saved.
     */
    @Query("SELECT * FROM playback_state WHERE id = 1")
    suspend fun getPlaybackState(): PlaybackStateEntity?

    @Query("UPDATE playlists SET bgStyleJson = :json WHERE id = :id")
    suspend fun updateBgStyle(id: Long, json: String)

    /**
     * No WHERE clause, so every playlist gets the same style string.
     */
    @Query("UPDATE playlists SET bgStyleJson = :json")
    suspend fun updateBgStyleAll(json: String)
}
