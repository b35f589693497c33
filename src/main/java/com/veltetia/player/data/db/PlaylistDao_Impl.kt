/*
 * Runs the playlist SQL for PlaylistDao on Room's connection API. Every write goes through
 * performSuspending in a write transaction, either through one of the three insert adapters built
 * once in init or through __execute for single UPDATE and DELETE statements. One-shot reads run on
 * a read-only connection without a transaction. Observed queries use createFlow, which re-runs the
 * query block whenever a listed table is invalidated. Row reading is shared by __queryPlaylists
 * and __queryInt, and each reader closes the statement it is given, so callers pass a freshly
 * prepared one.
 */
package com.veltetia.player.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements PlaylistDao over `playlists`, `playlist_songs` and `playback_state` (songs are read
 * from `songs` for observePlaylistSongs), in the style of SongDao_Impl. Columns are found by name,
 * and the row converters below follow each entity's constructor order.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class PlaylistDao_Impl(
  __db: RoomDatabase,
) : PlaylistDao {
  /**
   * The database every query and flow runs against; assigned in init from the constructor
   * parameter of the same name.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfPlaylistEntity: EntityInsertAdapter<PlaylistEntity>

  private val __insertAdapterOfPlaylistSongEntity: EntityInsertAdapter<PlaylistSongEntity>

  private val __insertAdapterOfPlaybackStateEntity: EntityInsertAdapter<PlaybackStateEntity>
  init {
    this.__db = __db
    // Adapters are built once and reused; each bind fills the 1-based placeholders in the order of
    // its column list.
    this.__insertAdapterOfPlaylistEntity = object : EntityInsertAdapter<PlaylistEntity>() {
      // nullif(?, 0) turns an unsaved entity's id of 0 into NULL, so SQLite assigns a new rowid;
      // any other id is inserted as given, and OR ABORT makes a clash on that id fail the insert.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `playlists` (`id`,`name`,`createdAt`,`sortType`,`orderIndex`,`syncUuid`,`bgStyleJson`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaylistEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindLong(3, entity.createdAt)
        statement.bindLong(4, entity.sortType.toLong())
        statement.bindLong(5, entity.orderIndex.toLong())
        statement.bindText(6, entity.syncUuid)
        statement.bindText(7, entity.bgStyleJson)
      }
    }
    // REPLACE: a clash on the unique (playlistId, songId) index deletes the old pair first.
    this.__insertAdapterOfPlaylistSongEntity = object : EntityInsertAdapter<PlaylistSongEntity>() {
      // The same nullif rule applies, so a new relation with id 0 gets a fresh id even when
      // REPLACE removes an older row for the pair.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `playlist_songs` (`id`,`playlistId`,`songId`,`orderIndex`) VALUES (nullif(?, 0),?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaylistSongEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.playlistId)
        statement.bindLong(3, entity.songId)
        statement.bindLong(4, entity.orderIndex.toLong())
      }
    }
    this.__insertAdapterOfPlaybackStateEntity = object : EntityInsertAdapter<PlaybackStateEntity>() {
      // No nullif here: id is bound as given, and OR REPLACE on that primary key overwrites an
      // earlier row with the same id; getPlaybackState reads back only id 1.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `playback_state` (`id`,`lastPlaylistId`,`lastSongId`,`positionMs`,`playMode`,`volume`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaybackStateEntity) {
        statement.bindLong(1, entity.id.toLong())
        // Nullable ids are bound as SQL NULL rather than a number, matching the nullable
        // lastPlaylistId and lastSongId columns.
        val _tmpLastPlaylistId: Long? = entity.lastPlaylistId
        if (_tmpLastPlaylistId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpLastPlaylistId)
        }
        val _tmpLastSongId: Long? = entity.lastSongId
        if (_tmpLastSongId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastSongId)
        }
        statement.bindLong(4, entity.positionMs)
        statement.bindLong(5, entity.playMode.toLong())
        statement.bindLong(6, entity.volume.toLong())
      }
    }
  }

  /**
   * Writable connection inside a transaction; returns the rowid of the inserted row, which is the
   * newly generated id when playlist.id is 0.
   */
  public override suspend fun insertPlaylist(playlist: PlaylistEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlaylistEntity.insertAndReturnId(_connection, playlist)
    _result
  }

  /**
   * With REPLACE, re-adding an existing (playlistId, songId) pair returns the id of the new
   * replacing row, not the old one.
   */
  public override suspend fun insertRelation(relation: PlaylistSongEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlaylistSongEntity.insertAndReturnId(_connection, relation)
    _result
  }

  public override suspend fun savePlaybackState(state: PlaybackStateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPlaybackStateEntity.insert(_connection, state)
  }

  public override fun observePlaylists(): Flow<List<PlaylistEntity>> {
    // id breaks ties between equal orderIndex values so the order is stable; two playlists at
    // orderIndex 0 list by ascending id.
    val _sql: String = "SELECT * FROM playlists ORDER BY orderIndex ASC, id ASC"
    // The flow re-runs the query whenever the playlists table is invalidated.
    return createFlow(__db, false, arrayOf("playlists")) { _connection ->
      __queryPlaylists(_connection.prepare(_sql))
    }
  }

  /**
   * Same query as observePlaylists, run once on a read-only connection.
   */
  public override suspend fun getAllOnce(): List<PlaylistEntity> {
    val _sql: String = "SELECT * FROM playlists ORDER BY orderIndex ASC, id ASC"
    return performSuspending(__db, true, false) { _connection ->
      __queryPlaylists(_connection.prepare(_sql))
    }
  }

  public override suspend fun findPlaylistBySyncUuid(syncUuid: String): PlaylistEntity? {
    // The schema makes neither syncUuid nor name unique, so with duplicates LIMIT 1 returns just
    // one of them, in no set order.
    val _sql: String = "SELECT * FROM playlists WHERE syncUuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      _stmt.bindText(1, syncUuid)
      __queryPlaylists(_stmt).firstOrNull()
    }
  }

  public override suspend fun findPlaylistByName(name: String): PlaylistEntity? {
    val _sql: String = "SELECT * FROM playlists WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      _stmt.bindText(1, name)
      __queryPlaylists(_stmt).firstOrNull()
    }
  }

  public override suspend fun findPlaylistById(id: Long): PlaylistEntity? {
    // id is the primary key, so at most one row matches and firstOrNull gives null when none does.
    val _sql: String = "SELECT * FROM playlists WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      _stmt.bindLong(1, id)
      __queryPlaylists(_stmt).firstOrNull()
    }
  }

  /**
   * Re-queried when either `songs` or `playlist_songs` is invalidated, so renames and membership
   * changes both re-emit.
   */
  public override fun observePlaylistSongs(playlistId: Long): Flow<List<SongEntity>> {
    // INNER JOIN drops membership rows whose song is not in songs; results follow the playlist's
    // orderIndex, not song id.
    val _sql: String = "SELECT s.* FROM songs s INNER JOIN playlist_songs ps ON s.id = ps.songId WHERE ps.playlistId = ? ORDER BY ps.orderIndex ASC"
    return createFlow(__db, false, arrayOf("songs", "playlist_songs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, playlistId)
        // Indexes are looked up by name over the columns of s.*; the constructor call below must
        // follow SongEntity's field order.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMediaStoreId: Int = getColumnIndexOrThrow(_stmt, "mediaStoreId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDisplayTitle: Int = getColumnIndexOrThrow(_stmt, "displayTitle")
        val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
        val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfDateAdded: Int = getColumnIndexOrThrow(_stmt, "dateAdded")
        val _columnIndexOfDataPath: Int = getColumnIndexOrThrow(_stmt, "dataPath")
        val _columnIndexOfLyricsUri: Int = getColumnIndexOrThrow(_stmt, "lyricsUri")
        val _columnIndexOfPlayStartMs: Int = getColumnIndexOrThrow(_stmt, "playStartMs")
        val _columnIndexOfPlayEndMs: Int = getColumnIndexOrThrow(_stmt, "playEndMs")
        val _columnIndexOfSyncUuid: Int = getColumnIndexOrThrow(_stmt, "syncUuid")
        val _columnIndexOfHealth: Int = getColumnIndexOrThrow(_stmt, "health")
        val _result: MutableList<SongEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(SongEntity(_stmt.getLong(_columnIndexOfId), _stmt.getLong(_columnIndexOfMediaStoreId),
              _stmt.getText(_columnIndexOfTitle), _stmt.getText(_columnIndexOfDisplayTitle),
              _stmt.getText(_columnIndexOfArtist), _stmt.getText(_columnIndexOfAlbum),
              _stmt.getLong(_columnIndexOfDuration), _stmt.getText(_columnIndexOfUri),
              _stmt.getLong(_columnIndexOfAlbumId), _stmt.getLong(_columnIndexOfDateAdded),
              _stmt.getText(_columnIndexOfDataPath), _stmt.getText(_columnIndexOfLyricsUri),
              _stmt.getLong(_columnIndexOfPlayStartMs), _stmt.getLong(_columnIndexOfPlayEndMs),
              _stmt.getText(_columnIndexOfSyncUuid), _stmt.getText(_columnIndexOfHealth)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countInPlaylist(playlistId: Long, songId: Long): Int {
    // COUNT(*) > 0 evaluates to 1 or 0, so the result is 1 when the pair is present and 0
    // otherwise; the unique index allows at most one such row.
    val _sql: String = "SELECT COUNT(*) > 0 FROM playlist_songs WHERE playlistId = ? AND songId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection.prepare(_sql).also {
        it.bindLong(1, playlistId)
        it.bindLong(2, songId)
      })
    }
  }

  public override suspend fun maxOrderIndex(playlistId: Long): Int {
    // COALESCE turns the NULL MAX of an empty playlist into -1, so max + 1 is 0; with orderIndex
    // values 0..4 it returns 4.
    val _sql: String = "SELECT COALESCE(MAX(orderIndex), -1) FROM playlist_songs WHERE playlistId = ?"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection.prepare(_sql).also { it.bindLong(1, playlistId) })
    }
  }

  public override suspend fun maxPlaylistOrderIndex(): Int {
    // Same -1 fallback, taken over every playlist.
    val _sql: String = "SELECT COALESCE(MAX(orderIndex), -1) FROM playlists"
    return performSuspending(__db, true, false) { _connection ->
      __queryInt(_connection.prepare(_sql))
    }
  }

  public override suspend fun getPlaybackState(): PlaybackStateEntity? {
    // Only the row with id 1 is read; a row saved under any other id is never returned.
    val _sql: String = "SELECT * FROM playback_state WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLastPlaylistId: Int = getColumnIndexOrThrow(_stmt, "lastPlaylistId")
        val _columnIndexOfLastSongId: Int = getColumnIndexOrThrow(_stmt, "lastSongId")
        val _columnIndexOfPositionMs: Int = getColumnIndexOrThrow(_stmt, "positionMs")
        val _columnIndexOfPlayMode: Int = getColumnIndexOrThrow(_stmt, "playMode")
        val _columnIndexOfVolume: Int = getColumnIndexOrThrow(_stmt, "volume")
        val _result: PlaybackStateEntity?
        if (_stmt.step()) {
          // isNull is checked first because getLong on a NULL column gives 0 instead of null.
          val _tmpLastPlaylistId: Long? = if (_stmt.isNull(_columnIndexOfLastPlaylistId)) null else _stmt.getLong(_columnIndexOfLastPlaylistId)
          val _tmpLastSongId: Long? = if (_stmt.isNull(_columnIndexOfLastSongId)) null else _stmt.getLong(_columnIndexOfLastSongId)
          _result = PlaybackStateEntity(_stmt.getLong(_columnIndexOfId).toInt(), _tmpLastPlaylistId, _tmpLastSongId,
              _stmt.getLong(_columnIndexOfPositionMs), _stmt.getLong(_columnIndexOfPlayMode).toInt(),
              _stmt.getLong(_columnIndexOfVolume).toInt())
        } else {
          // No saved row yet gives null, not a row of default values.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deletePlaylist(id: Long) {
    // Only the playlists row is removed; the schema declares no foreign keys, so this playlist's
    // playlist_songs rows stay until clearPlaylist deletes them.
    __execute("DELETE FROM playlists WHERE id = ?") { it.bindLong(1, id) }
  }

  public override suspend fun renamePlaylist(id: Long, name: String) {
    __execute("UPDATE playlists SET name = ? WHERE id = ?") {
      it.bindText(1, name)
      it.bindLong(2, id)
    }
  }

  public override suspend fun removeSong(playlistId: Long, songId: Long) {
    // The unique (playlistId, songId) index means at most one row matches; no match deletes
    // nothing and raises no error.
    __execute("DELETE FROM playlist_songs WHERE playlistId = ? AND songId = ?") {
      it.bindLong(1, playlistId)
      it.bindLong(2, songId)
    }
  }

  public override suspend fun clearPlaylist(playlistId: Long) {
    // Empties the playlist but keeps its playlists row.
    __execute("DELETE FROM playlist_songs WHERE playlistId = ?") { it.bindLong(1, playlistId) }
  }

  public override suspend fun updateSortType(id: Long, sortType: Int) {
    __execute("UPDATE playlists SET sortType = ? WHERE id = ?") {
      it.bindLong(1, sortType.toLong())
      it.bindLong(2, id)
    }
  }

  public override suspend fun updateOrderBySong(playlistId: Long, songId: Long, order: Int) {
    // Changes only this song's row; no other orderIndex in the playlist is shifted.
    __execute("UPDATE playlist_songs SET orderIndex = ? WHERE playlistId = ? AND songId = ?") {
      it.bindLong(1, order.toLong())
      it.bindLong(2, playlistId)
      it.bindLong(3, songId)
    }
  }

  public override suspend fun updatePlaylistOrder(id: Long, orderIndex: Int) {
    __execute("UPDATE playlists SET orderIndex = ? WHERE id = ?") {
      it.bindLong(1, orderIndex.toLong())
      it.bindLong(2, id)
    }
  }

  public override suspend fun updateSyncUuid(id: Long, syncUuid: String) {
    __execute("UPDATE playlists SET syncUuid = ? WHERE id = ?") {
      it.bindText(1, syncUuid)
      it.bindLong(2, id)
    }
  }

  public override suspend fun updateBgStyle(id: Long, json: String) {
    __execute("UPDATE playlists SET bgStyleJson = ? WHERE id = ?") {
      it.bindText(1, json)
      it.bindLong(2, id)
    }
  }

  public override suspend fun updateBgStyleAll(json: String) {
    // No WHERE clause: every playlist gets the same background style.
    __execute("UPDATE playlists SET bgStyleJson = ?") { it.bindText(1, json) }
  }

  /** One write statement in its own transaction; [bind] sets the 1-based parameters. */
  private suspend fun __execute(_sql: String, bind: (SQLiteStatement) -> Unit) {
    // Each call is its own write transaction, so several calls are not atomic together; the step()
    // result is ignored, and a WHERE that matches no row just changes nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        bind(_stmt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /** First column of the first row as Int; no row gives 0. Closes the statement. */
  private fun __queryInt(_stmt: SQLiteStatement): Int {
    try {
      // getLong then toInt keeps only the low 32 bits; COUNT and MAX queries always yield one row,
      // so the 0 branch is reached only by other queries.
      return if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /** Reads every row of a `playlists` query in constructor order. Closes the statement. */
  private fun __queryPlaylists(_stmt: SQLiteStatement): List<PlaylistEntity> {
    try {
      // Column indexes are resolved once per statement, and getColumnIndexOrThrow fails if a
      // column is renamed or missing.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfSortType: Int = getColumnIndexOrThrow(_stmt, "sortType")
      val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
      val _columnIndexOfSyncUuid: Int = getColumnIndexOrThrow(_stmt, "syncUuid")
      val _columnIndexOfBgStyleJson: Int = getColumnIndexOrThrow(_stmt, "bgStyleJson")
      val _result: MutableList<PlaylistEntity> = mutableListOf()
      while (_stmt.step()) {
        // Arguments must stay in PlaylistEntity's constructor order; sortType and orderIndex are
        // read as INTEGER and narrowed to Int.
        _result.add(PlaylistEntity(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName),
            _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfSortType).toInt(),
            _stmt.getLong(_columnIndexOfOrderIndex).toInt(), _stmt.getText(_columnIndexOfSyncUuid),
            _stmt.getText(_columnIndexOfBgStyleJson)))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed; VeltetiaDatabase_Impl reports this list for PlaylistDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
