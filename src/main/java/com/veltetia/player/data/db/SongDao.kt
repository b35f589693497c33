/*
 * Room data-access interface for the songs table. It offers bulk upsert, lookups by id, syncUuid
 * or mediaStoreId, and single-column updates for health, source, clip bounds, title and lyrics.
 * Song deletes here leave playlist_songs untouched, so deleteRelationsBySong clears a song's
 * memberships separately.
 */
package com.veltetia.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SongDao {
    /**
     * A row that conflicts with an existing one replaces it whole, so every column takes the
     * passed entity's value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(songs: List<SongEntity>)

    /**
     * Same ordering as getAllOnce, but as a Flow that re-emits on any change to songs.
     */
    @Query("SELECT * FROM songs ORDER BY displayTitle ASC")
    fun observeAll(): Flow<List<SongEntity>>

    @Query("SELECT * FROM songs WHERE id = :songId LIMIT 1")
    suspend fun findById(songId: Long): SongEntity?

    @Query("SELECT * FROM songs WHERE syncUuid = :syncUuid LIMIT 1")
    suspend fun findBySyncUuid(syncUuid: String): SongEntity?

    @Query("SELECT * FROM songs WHERE mediaStoreId = :mediaStoreId LIMIT 1")
    suspend fun findByMediaStoreId(mediaStoreId: Long): SongEntity?

    @Query("SELECT * FROM songs ORDER BY displayTitle ASC")
    suspend fun getAllOnce(): List<SongEntity>

    /**
     * Removes only the song row. Memberships need deleteRelationsBySong.
     */
    @Query("DELETE FROM songs WHERE id = :id")
    suspend fun deleteSongById(id: Long)

    @Query("DELETE FROM playlist_songs WHERE songId = :songId")
    suspend fun deleteRelationsBySong(songId: Long)

    /**
     * Room expands the list into one bound parameter per id. Only rows whose mediaStoreId matches
     * are removed.
     */
    @Query("DELETE FROM songs WHERE mediaStoreId IN (:ids)")
    suspend fun deleteByMediaStoreIds(ids: List<Long>)

    @Query("UPDATE songs SET health = :health WHERE id = :songId")
    suspend fun updateHealth(songId: Long, health: String)

    /**
     * One statement sets the same health value on every listed song.
     */
    @Query("UPDATE songs SET health = :health WHERE id IN (:songIds)")
    suspend fun updateHealthBatch(songIds: List<Long>, health: String)

    @Query("UPDATE songs SET uri = :uri, dataPath = :dataPath WHERE id = :songId")
    suspend fun updateSource(songId: Long, uri: String, dataPath: String)

    @Query("UPDATE songs SET syncUuid = :syncUuid WHERE id = :id")
    suspend fun updateSyncUuid(id: Long, syncUuid: String)

    /**
     * Both clip bounds are written together, so a caller changing one must pass the other's
     * current value.
     */
    @Query("UPDATE songs SET playStartMs = :startMs, playEndMs = :endMs WHERE id = :songId")
    suspend fun updatePlaybackClip(songId: Long, startMs: Long, endMs: Long)

    /**
     * Rewrites uri, title and duration in one statement. All other columns keep their stored
     * values.
     */
    @Query("UPDATE songs SET uri = :uri, displayTitle = :displayTitle, duration = :duration WHERE id = :id")
    suspend fun updateExternalSong(id: Long, uri: String, displayTitle: String, duration: Long)

    @Query("UPDATE songs SET displayTitle = :title WHERE id = :songId")
    suspend fun updateDisplayTitle(songId: Long, title: String)

    @Query("UPDATE songs SET lyricsUri = :lyricsUri WHERE id = :songId")
    suspend fun updateLyrics(songId: Long, lyricsUri: String)

    /**
     * No conflict strategy, so Room's default ABORT applies: a constraint clash throws instead of
     * replacing. On success it returns the new row id.
     */
    @Insert
    suspend fun insertSong(song: SongEntity): Long
}
