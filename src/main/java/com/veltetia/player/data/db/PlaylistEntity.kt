/*
 * Room row for a playlist. The id is generated on insert, and orderIndex sets its position in the
 * list, with id breaking ties.
 */
package com.veltetia.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val createdAt: Long,
    val sortType: Int = 0,
    val orderIndex: Int = 0,
    val syncUuid: String = "",
    val bgStyleJson: String = "",
)
