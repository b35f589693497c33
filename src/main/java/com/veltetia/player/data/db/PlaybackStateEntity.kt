/*
 * Room row holding one saved playback snapshot. Its id defaults to 1, the row that
 * getPlaybackState reads and REPLACE saves overwrite.
 */
package com.veltetia.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playback_state")
data class PlaybackStateEntity(
    @PrimaryKey val id: Int = 1,
    val lastPlaylistId: Long? = null,
    val lastSongId: Long? = null,
    val positionMs: Long = 0,
    val playMode: Int = 1,
    val volume: Int = -1, // -1 = 未记录
)
