/*
 * Song and byte counts for a sync; unreadable titles default to an empty list.
 */
package com.veltetia.player.cloud

data class SyncAnalysis(
    val totalSongs: Int,
    val readableSongs: Int,
    val totalBytes: Long,
    val uploadCount: Int,
    val uploadBytes: Long,
    val remoteCount: Int,
    val unreadableCount: Int,
    val unreadableTitles: List<String> = emptyList(),
)
