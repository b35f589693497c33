/*
 * Wraps SongDao to manage the song library. allSongs streams rows from the dao, and rescan merges
 * a MediaStore scan into the stored rows. Other methods import external songs, edit titles,
 * lyrics, clip ranges, health and source location, and delete rows. Every delete path calls
 * deleteRelationsBySong for a song before deleting its row. Songs without a sync UUID get a random
 * one in ensureSyncUuids and upsertExternal.
 */
package com.veltetia.player.data.repo

import android.content.Context
import com.veltetia.player.data.db.SongDao
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.MediaStoreScanner
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.player.PlaybackClip
import java.util.UUID
import kotlinx.coroutines.flow.Flow

class SongRepository(private val dao: SongDao) {

    /**
     * Taken once from the dao when the repository is built, so collectors see whatever that flow
     * emits.
     */
    val allSongs: Flow<List<SongEntity>> = dao.observeAll()

    suspend fun findByMediaStoreId(mediaStoreId: Long): SongEntity? = dao.findByMediaStoreId(mediaStoreId)

    /** 为所有未分配 syncUuid 的曲目生成 UUID */
    suspend fun ensureSyncUuids(): List<SongEntity> {
        val all = dao.getAllOnce()
        all.forEach { s ->
            if (s.syncUuid.isBlank()) {
                dao.updateSyncUuid(s.id, UUID.randomUUID().toString())
            }
        }
        // Reads the table again, because the first list still holds the blank sync ids.
        return dao.getAllOnce()
    }

    suspend fun findBySyncUuid(syncUuid: String): SongEntity? = dao.findBySyncUuid(syncUuid)

    /**
     * 扫描 MediaStore：合并入库，保留展示名、歌词路径、裁剪区间。
     * 同时清理已被删除的本地文件记录。
     */
    suspend fun rescan(context: Context) {
        val scanned = MediaStoreScanner.scan(context)
        // Keyed by mediaStoreId, so if several stored rows share one key, associateBy keeps the
        // last of them.
        val existing = dao.getAllOnce().associateBy { it.mediaStoreId }

        val toUpsert = scanned.map { fresh ->
            val old = existing[fresh.mediaStoreId]
            if (old != null) {
                // Keeping the old row id makes the upsert overwrite the existing row. User edits,
                // health and the sync id survive, and every other field comes from the fresh scan.
                fresh.copy(
                    id = old.id,
                    displayTitle = old.displayTitle,
                    lyricsUri = old.lyricsUri,
                    playStartMs = old.playStartMs,
                    playEndMs = old.playEndMs,
                    health = old.health,
                    syncUuid = old.syncUuid,
                )
            } else {
                fresh
            }
        }
        dao.upsertAll(toUpsert)

        // 删除：库中有但本次扫描没有的 MediaStore 条目（文件已被移除）
        val scannedIds = scanned.map { it.mediaStoreId }.toSet()
        // Only positive mediaStoreIds are checked, so rows with a zero or negative id are never
        // deleted here, whatever the scan returns.
        val removedIds = existing.keys.filter { it > 0 && it !in scannedIds }
        if (removedIds.isNotEmpty()) {
            removedIds.forEach { mid ->
                val old = existing[mid] ?: return@forEach
                // Relations go first, while the row ids are still known from the existing map.
                dao.deleteRelationsBySong(old.id)
            }
            dao.deleteByMediaStoreIds(removedIds)
        }
    }

    /** 外部导入：直接入库，返回行 id；已存在相同 mediaStoreId 则返回原行 id */
    suspend fun upsertExternal(song: SongEntity): Long {
        // A positive id is treated as an existing row: the upsert overwrites it by id, and no
        // mediaStoreId lookup is made.
        if (song.id > 0) {
            dao.upsertAll(listOf(song))
            return song.id
        }
        val existing = dao.findByMediaStoreId(song.mediaStoreId)
        if (existing != null) {
            // A missing incoming duration keeps the stored one: a duration of 0 against a stored
            // 180000 keeps 180000. The uri is replaced, but the stored display title is passed
            // back unchanged.
            val dur = if (song.duration > 0L) song.duration else existing.duration
            dao.updateExternalSong(
                existing.id,
                song.uri,
                existing.displayTitle,
                dur,
            )
            // Lyrics and the sync id are only filled in when blank and are never overwritten.
            if (existing.lyricsUri.isBlank() && song.lyricsUri.isNotBlank()) {
                dao.updateLyrics(existing.id, song.lyricsUri)
            }
            if (existing.syncUuid.isBlank() && song.syncUuid.isNotBlank()) {
                dao.updateSyncUuid(existing.id, song.syncUuid)
            }
            return existing.id
        }
        var s = song
        if (s.syncUuid.isBlank()) {
            s = s.copy(syncUuid = UUID.randomUUID().toString())
        }
        return dao.insertSong(s)
    }

    suspend fun deleteExternal(songId: Long) {
        dao.deleteRelationsBySong(songId)
        dao.deleteSongById(songId)
    }

    suspend fun renameDisplay(songId: Long, newTitle: String) {
        val t = newTitle.trim()
        // A title that is blank after trimming is ignored, and "  A  " is stored as "A".
        if (t.isNotEmpty()) dao.updateDisplayTitle(songId, t)
    }

    suspend fun attachLyrics(songId: Long, lyricsUri: String) {
        dao.updateLyrics(songId, lyricsUri)
    }

    /** 裁剪播放区间：与文件总时长一起做校验与归一 */
    suspend fun setPlaybackClip(songId: Long, startMs: Long, endMs: Long, fileDurationMs: Long) {
        // The range is normalised against the file length before it is stored.
        val (s, e) = PlaybackClip.normalize(startMs, endMs, fileDurationMs)
        dao.updatePlaybackClip(songId, s, e)
    }

    suspend fun findById(id: Long): SongEntity? = dao.findById(id)

    suspend fun allSongIds(): List<Long> = dao.getAllOnce().map { it.id }

    suspend fun setHealth(songId: Long, health: String) {
        dao.updateHealth(songId, health)
    }

    suspend fun setHealthBatch(songIds: List<Long>, health: String) {
        // An empty list skips the dao call.
        if (songIds.isNotEmpty()) dao.updateHealthBatch(songIds, health)
    }

    suspend fun relocate(songId: Long, uri: String, dataPath: String) {
        dao.updateSource(songId, uri, dataPath)
        // After the source changes, health goes back to UNKNOWN until it is checked again.
        dao.updateHealth(songId, SongHealth.UNKNOWN.raw)
    }

    suspend fun removeRecords(songIds: List<Long>) {
        for (id in songIds) {
            dao.deleteRelationsBySong(id)
            dao.deleteSongById(id)
        }
    }
}
