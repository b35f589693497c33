package com.veltetia.player.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.veltetia.player.data.media.SongHealth

/**
 * One song of the library. The field order is the column order SongDao_Impl binds.
 * playStartMs / playEndMs of -1 mean no clip bound (see player.ClipWindow).
 */
@Entity(tableName = "songs", indices = [Index(value = ["mediaStoreId"])])
data class SongEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaStoreId: Long,
    val title: String,
    val displayTitle: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val uri: String,
    val albumId: Long,
    val dateAdded: Long,
    val dataPath: String,
    val lyricsUri: String = "",
    val playStartMs: Long = -1L,
    val playEndMs: Long = -1L,
    val syncUuid: String = "",
    val health: String = SongHealth.UNKNOWN.raw,
)
