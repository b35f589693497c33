/*
 * Persists playlists through the DAO: their song membership and order, sync identifiers, sort
 * type, background style and the saved playback state. Reads come from DAO Flows, and methods that
 * need a one-off snapshot take the current emission with first(). New playlists and songs get one
 * past the current maximum order index. The reorder and merge methods rewrite indices to list
 * positions from 0. A list extension then orders songs by the stored sort type code.
 */
package com.veltetia.player.data.repo

import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.PlaylistDao
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.PlaylistSongEntity
import com.veltetia.player.data.db.SongEntity
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * 播放列表仓库：播放列表与播放顺序持久化。
 */
class PlaylistRepository(private val dao: PlaylistDao) {

    /**
     * The DAO Flow is obtained once, when the repository is built, and shared by all collectors.
     */
    val playlists: Flow<List<PlaylistEntity>> = dao.observePlaylists()

    fun playlistSongs(playlistId: Long): Flow<List<SongEntity>> =
        dao.observePlaylistSongs(playlistId)

    /** 查询指定名称的播放列表（若不存在则返回 null） */
    suspend fun findPlaylistByName(name: String): PlaylistEntity? = dao.findPlaylistByName(name)

    /** 为缺少 syncUuid 的列表补生成，并返回全部列表 */
    suspend fun ensureSyncUuids(): List<PlaylistEntity> {
        // isBlank catches both empty and whitespace-only ids. The list is read again afterwards so
        // the returned entities carry the newly written uuids.
        for (p in dao.getAllOnce()) {
            if (p.syncUuid.isBlank()) {
                dao.updateSyncUuid(p.id, UUID.randomUUID().toString())
            }
        }
        return dao.getAllOnce()
    }

    /** 按本机 syncUuid 查找（不存在返回 null） */
    suspend fun findPlaylistBySyncUuid(syncUuid: String): PlaylistEntity? = dao.findPlaylistBySyncUuid(syncUuid)

    /** 按本地 id 查找播放列表（不存在返回 null） */
    suspend fun findPlaylistById(id: Long): PlaylistEntity? = dao.findPlaylistById(id)

    /** 设置列表的 syncUuid */
    suspend fun setSyncUuid(id: Long, syncUuid: String) { dao.updateSyncUuid(id, syncUuid) }

    /** 创建并返回新列表 id。名称为空时使用默认名称，syncUuid 为空时自动生成。 */
    suspend fun createPlaylist(name: String, syncUuid: String = ""): Long {
        val now = System.currentTimeMillis()
        val maxOrder = dao.maxPlaylistOrderIndex()
        // A caller-supplied uuid is kept. A blank one, such as "  ", is replaced with a random
        // UUID.
        val uuid = syncUuid.ifBlank { UUID.randomUUID().toString() }
        return dao.insertPlaylist(
            PlaylistEntity(name = name.trim().ifEmpty { "新建播放列表" }, createdAt = now, orderIndex = maxOrder + 1, syncUuid = uuid)
        )
    }

    suspend fun renamePlaylist(id: Long, name: String) {
        // A name that is empty after trimming is ignored and no update is made.
        val n = name.trim()
        if (n.isNotEmpty()) dao.renamePlaylist(id, n)
    }

    suspend fun deletePlaylist(id: Long) {
        // The playlist's song relations are cleared first, then its own row is deleted.
        dao.clearPlaylist(id)
        dao.deletePlaylist(id)
    }

    /** 存储列表排序方式 */
    suspend fun setSortType(id: Long, sortType: Int) { dao.updateSortType(id, sortType) }

    /** 批量持久化播放列表卡片显示顺序 */
    suspend fun reorderPlaylists(orderedIds: List<Long>) {
        // Each id's list position becomes its order index, so [7, 3] gives 7→0 and 3→1. Playlists
        // not in the list keep their old index.
        orderedIds.forEachIndexed { index, id -> dao.updatePlaylistOrder(id, index) }
    }

    suspend fun addSong(playlistId: Long, songId: Long): Boolean {
        // A song already in the playlist is not inserted again, and false is returned.
        if (dao.countInPlaylist(playlistId, songId) > 0) return false
        val maxOrder = dao.maxOrderIndex(playlistId)
        dao.insertRelation(
            PlaylistSongEntity(playlistId = playlistId, songId = songId, orderIndex = maxOrder + 1)
        )
        return true
    }

    suspend fun addSongs(playlistId: Long, songIds: List<Long>) {
        // The maximum is read once and the counter advances only on insert, so skipped songs leave
        // no gaps. For example, with max 4 and songs [a, b (already present), c], a gets 5 and c
        // gets 6. A repeated id in songIds is inserted only the first time.
        var next = dao.maxOrderIndex(playlistId) + 1
        for (sid in songIds) {
            if (dao.countInPlaylist(playlistId, sid) == 0) {
                dao.insertRelation(PlaylistSongEntity(playlistId = playlistId, songId = sid, orderIndex = next++))
            }
        }
    }

    suspend fun removeSong(playlistId: Long, songId: Long) { dao.removeSong(playlistId, songId) }

    suspend fun removeSongs(playlistId: Long, songIds: List<Long>) {
        for (sid in songIds) dao.removeSong(playlistId, sid)
    }

    /** 列表成员 songId 快照 */
    suspend fun songIdsInPlaylist(playlistId: Long): List<Long> =
        dao.observePlaylistSongs(playlistId).first().map { it.id }

    /** 恢复成员到指定顺序：补回缺失的成员，再按给定顺序重排 */
    suspend fun restoreMembers(playlistId: Long, songIds: List<Long>) {
        val exists = dao.observePlaylistSongs(playlistId).first().map { it.id }.toSet()
        for (sid in songIds) if (sid !in exists) {
            // Missing songs are inserted with a placeholder index of 0 and get their real index in
            // the next loop. Members absent from songIds keep their old indices and may tie with
            // the rewritten ones.
            dao.insertRelation(PlaylistSongEntity(playlistId = playlistId, songId = sid, orderIndex = 0))
        }
        songIds.forEachIndexed { idx, sid -> dao.updateOrderBySong(playlistId, sid, idx) }
    }

    /** 保存播放列表背景样式 JSON */
    suspend fun setBgStyle(playlistId: Long, bgStyleJson: String) {
        dao.updateBgStyle(playlistId, bgStyleJson)
    }

    /** 批量应用背景样式 JSON 到所有播放列表（覆盖所有列表的背景自定义） */
    suspend fun applyBgStyleToAll(bgStyleJson: String) {
        dao.updateBgStyleAll(bgStyleJson)
    }

    /** 持久化重排后的顺序 */
    suspend fun reorder(playlistId: Long, newOrderedSongIds: List<Long>) {
        newOrderedSongIds.forEachIndexed { index, songId ->
            dao.updateOrderBySong(playlistId, songId, index)
        }
    }

    /**
     * 把远端成员顺序合并回本地：
     *  - 成员并集 U = remoteOrder ∪ localIds（远端在前，保序+去重）；
     *  - 本地缺失的成员逐个追加到列表末尾；
     *  - 再按 U 的顺序经 updateOrderBySong 重写全部成员的顺序。
     */
    suspend fun mergeMemberOrder(playlistId: Long, remoteOrder: List<Long>) {
        val localIds = dao.observePlaylistSongs(playlistId).first().map { it.id }
        // Example: remote [3, 1] and local [1, 2] give the union [3, 1, 2]. Song 3 is appended,
        // then indices become 3→0, 1→1, 2→2.
        val union = (remoteOrder + localIds).distinct()
        val localSet = localIds.toSet()
        for (sid in union) if (sid !in localSet) {
            // The maximum is queried for every insert, so each appended song lands after the
            // previous one.
            dao.insertRelation(PlaylistSongEntity(playlistId = playlistId, songId = sid, orderIndex = dao.maxOrderIndex(playlistId) + 1))
        }
        union.forEachIndexed { idx, sid -> dao.updateOrderBySong(playlistId, sid, idx) }
    }

    suspend fun getPlaybackState(): PlaybackStateEntity? = dao.getPlaybackState()

    suspend fun savePlaybackState(state: PlaybackStateEntity) { dao.savePlaybackState(state) }
}

/**
 * 按列表排序方式排列歌曲：0 手动（保持给定顺序）、1 歌名、2 歌手、3 时长、4 添加时间（新的在前）。
 * 排序稳定，相同键保持手动顺序；未知的排序方式按手动处理。
 */
fun List<SongEntity>.sortedForPlaylist(sortType: Int): List<SongEntity> = when (sortType) {
    // sortedBy is stable, and lowercasing makes title comparison case-insensitive.
    1 -> sortedBy { it.displayTitle.lowercase() }
    2 -> sortedBy { it.artist.lowercase() }
    3 -> sortedBy { it.duration }
    // Newest first; equal dates keep their incoming order.
    4 -> sortedByDescending { it.dateAdded }
    else -> this
}
