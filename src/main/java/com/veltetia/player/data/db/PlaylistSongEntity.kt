/*
 * Room join row placing a song in a playlist at orderIndex. The unique (playlistId, songId) index
 * allows each song at most once per playlist.
 */
package com.veltetia.player.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "playlist_songs",
    indices = [Index(value = ["playlistId", "songId"], unique = true)]
)
data class PlaylistSongEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val songId: Long,
    val orderIndex: Int,
)
