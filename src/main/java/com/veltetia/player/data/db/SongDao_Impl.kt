/*
 * Stores and reads song rows in a Room database for the SongDao interface, plus one delete on the
 * playlist_songs table. Writes go through performSuspending on a writable connection inside a
 * transaction, one-shot reads run read-only without one, and observeAll wraps its query in a Flow
 * that re-runs when the songs table is invalidated. Whole-entity writes use the insert and upsert
 * adapters built once in init. Single-column updates and lookups each prepare their own statement,
 * bind arguments by 1-based position, step it and close it in a finally block. Row mapping looks
 * up each column by name, then builds a SongEntity from the sixteen values read.
 */
package com.veltetia.player.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.appendPlaceholders
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements SongDao over the `songs` table. Every column list, bind index and SongEntity
 * constructor call below follows one fixed column order, so adding or reordering a column means
 * changing all of them together.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class SongDao_Impl(
  __db: RoomDatabase,
) : SongDao {
  /**
   * Database that hands out the connections used by every call here, both through
   * performSuspending and through createFlow.
   */
  private val __db: RoomDatabase

  /**
   * Used only by insertSong. Its INSERT OR ABORT statement makes a row that collides with an
   * existing key or unique constraint fail the call with an exception instead of replacing
   * anything.
   */
  private val __insertAdapterOfSongEntity: EntityInsertAdapter<SongEntity>

  /**
   * Used only by upsertAll. It pairs a plain INSERT with a full-row UPDATE keyed on id, and
   * switches to the UPDATE for an entity whose INSERT hits a unique-constraint conflict.
   */
  private val __upsertAdapterOfSongEntity: EntityUpsertAdapter<SongEntity>
  /**
   * The adapters are created once per DAO instance and hold no connection themselves; each call
   * passes in the connection it runs on.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSongEntity = object : EntityInsertAdapter<SongEntity>() {
      // nullif(?, 0) stores NULL instead of an id of 0. For example, an entity with id 0 is
      // written with a NULL id, while id 15 is written as 15. The column list and the sixteen
      // placeholders line up one to one with bind positions 1 to 16.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `songs` (`id`,`mediaStoreId`,`title`,`displayTitle`,`artist`,`album`,`duration`,`uri`,`albumId`,`dateAdded`,`dataPath`,`lyricsUri`,`playStartMs`,`playEndMs`,`syncUuid`,`health`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        // Position 1 feeds the nullif in the VALUES list, so this is where an id of 0 becomes
        // NULL.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaStoreId)
        // bindText takes a non-null String, so each text column receives a value on insert; none
        // of these binds writes NULL.
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.displayTitle)
        statement.bindText(5, entity.artist)
        statement.bindText(6, entity.album)
        statement.bindLong(7, entity.duration)
        statement.bindText(8, entity.uri)
        statement.bindLong(9, entity.albumId)
        statement.bindLong(10, entity.dateAdded)
        statement.bindText(11, entity.dataPath)
        statement.bindText(12, entity.lyricsUri)
        statement.bindLong(13, entity.playStartMs)
        statement.bindLong(14, entity.playEndMs)
        statement.bindText(15, entity.syncUuid)
        statement.bindText(16, entity.health)
      }
    }
    this.__upsertAdapterOfSongEntity = EntityUpsertAdapter<SongEntity>(object : EntityInsertAdapter<SongEntity>() {
      // With no OR clause, SQLite applies its default ABORT behavior. A key conflict therefore
      // raises an error, and that error is what makes the upsert adapter run the UPDATE below for
      // that entity.
      protected override fun createQuery(): String = "INSERT INTO `songs` (`id`,`mediaStoreId`,`title`,`displayTitle`,`artist`,`album`,`duration`,`uri`,`albumId`,`dateAdded`,`dataPath`,`lyricsUri`,`playStartMs`,`playEndMs`,`syncUuid`,`health`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaStoreId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.displayTitle)
        statement.bindText(5, entity.artist)
        statement.bindText(6, entity.album)
        statement.bindLong(7, entity.duration)
        statement.bindText(8, entity.uri)
        statement.bindLong(9, entity.albumId)
        statement.bindLong(10, entity.dateAdded)
        statement.bindText(11, entity.dataPath)
        statement.bindText(12, entity.lyricsUri)
        statement.bindLong(13, entity.playStartMs)
        statement.bindLong(14, entity.playEndMs)
        statement.bindText(15, entity.syncUuid)
        statement.bindText(16, entity.health)
      }
    }, object : EntityDeleteOrUpdateAdapter<SongEntity>() {
      // Rewrites every column, id included, for the row whose id matches, so an upsert that lands
      // here replaces the whole row rather than merging fields. There is no nullif on this side,
      // so an entity with id 0 only updates a row whose id is 0.
      protected override fun createQuery(): String = "UPDATE `songs` SET `id` = ?,`mediaStoreId` = ?,`title` = ?,`displayTitle` = ?,`artist` = ?,`album` = ?,`duration` = ?,`uri` = ?,`albumId` = ?,`dateAdded` = ?,`dataPath` = ?,`lyricsUri` = ?,`playStartMs` = ?,`playEndMs` = ?,`syncUuid` = ?,`health` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SongEntity) {
        // Positions 1 to 16 fill the SET list in column order, the same order the insert side
        // binds.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaStoreId)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.displayTitle)
        statement.bindText(5, entity.artist)
        statement.bindText(6, entity.album)
        statement.bindLong(7, entity.duration)
        statement.bindText(8, entity.uri)
        statement.bindLong(9, entity.albumId)
        statement.bindLong(10, entity.dateAdded)
        statement.bindText(11, entity.dataPath)
        statement.bindText(12, entity.lyricsUri)
        statement.bindLong(13, entity.playStartMs)
        statement.bindLong(14, entity.playEndMs)
        statement.bindText(15, entity.syncUuid)
        statement.bindText(16, entity.health)
        // Position 17 is the WHERE id. For an entity with id 42, positions 1 and 17 both get 42,
        // so the key is set to the value it already has.
        statement.bindLong(17, entity.id)
      }
    }
)
  }

  /**
   * Runs in a write transaction. insertAndReturnId returns the row id SQLite reports for the new
   * row; a conflict throws before any value is returned.
   */
  public override suspend fun insertSong(song: SongEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSongEntity.insertAndReturnId(_connection, song)
    _result
  }

  /**
   * Every entity goes through the adapter inside one transaction. An error the adapter does not
   * handle rolls back the whole batch, and an empty list writes nothing.
   */
  public override suspend fun upsertAll(songs: List<SongEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSongEntity.upsert(_connection, songs)
  }

  /**
   * Emits a new list whenever the `songs` table is invalidated. Writes to other tables, such as
   * playlist_songs, do not trigger a re-query.
   */
  public override fun observeAll(): Flow<List<SongEntity>> {
    // Sorts on title, not displayTitle. NOCASE folds only ASCII letters, so "abba" sorts before
    // "Beatles", while a plain binary compare would put "Beatles" first.
    val _sql: String = "SELECT * FROM songs ORDER BY title COLLATE NOCASE ASC"
    // false means each re-query runs without a transaction. The lambda runs on first collection
    // and again after each invalidation of the one table listed here.
    return createFlow(__db, false, arrayOf("songs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by name on every run, so reads do not depend on where a column
        // sits in the table. A missing column throws before any row is read.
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
        // A fresh list is built on each run, so every emission is a separate list object.
        val _result: MutableList<SongEntity> = mutableListOf()
        // step() advances one row per call and returns false after the last one, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: SongEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDisplayTitle: String
          _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpDateAdded: Long
          _tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded)
          val _tmpDataPath: String
          _tmpDataPath = _stmt.getText(_columnIndexOfDataPath)
          val _tmpLyricsUri: String
          _tmpLyricsUri = _stmt.getText(_columnIndexOfLyricsUri)
          val _tmpPlayStartMs: Long
          _tmpPlayStartMs = _stmt.getLong(_columnIndexOfPlayStartMs)
          val _tmpPlayEndMs: Long
          _tmpPlayEndMs = _stmt.getLong(_columnIndexOfPlayEndMs)
          val _tmpSyncUuid: String
          _tmpSyncUuid = _stmt.getText(_columnIndexOfSyncUuid)
          val _tmpHealth: String
          _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          _item = SongEntity(_tmpId,_tmpMediaStoreId,_tmpTitle,_tmpDisplayTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpUri,_tmpAlbumId,_tmpDateAdded,_tmpDataPath,_tmpLyricsUri,_tmpPlayStartMs,_tmpPlayEndMs,_tmpSyncUuid,_tmpHealth)
          _result.add(_item)
        }
        // This list is the lambda's result and becomes the emitted value; the finally block still
        // closes the statement before the value leaves.
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * LIMIT 1 with no ORDER BY means that, if several rows share this mediaStoreId, SQLite decides
   * which one is returned.
   */
  public override suspend fun findByMediaStoreId(mediaStoreId: Long): SongEntity? {
    val _sql: String = "SELECT * FROM songs WHERE mediaStoreId = ? LIMIT 1"
    // true, false marks the call read-only with no transaction, unlike the writes below, which
    // pass false, true.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has a single placeholder, at position 1.
        _stmt.bindLong(_argIndex, mediaStoreId)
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
        // Stays null when step() finds no row, so a missing song is reported as null rather than
        // as an exception.
        val _result: SongEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDisplayTitle: String
          _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpDateAdded: Long
          _tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded)
          val _tmpDataPath: String
          _tmpDataPath = _stmt.getText(_columnIndexOfDataPath)
          val _tmpLyricsUri: String
          _tmpLyricsUri = _stmt.getText(_columnIndexOfLyricsUri)
          val _tmpPlayStartMs: Long
          _tmpPlayStartMs = _stmt.getLong(_columnIndexOfPlayStartMs)
          val _tmpPlayEndMs: Long
          _tmpPlayEndMs = _stmt.getLong(_columnIndexOfPlayEndMs)
          val _tmpSyncUuid: String
          _tmpSyncUuid = _stmt.getText(_columnIndexOfSyncUuid)
          val _tmpHealth: String
          _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          _result = SongEntity(_tmpId,_tmpMediaStoreId,_tmpTitle,_tmpDisplayTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpUri,_tmpAlbumId,_tmpDateAdded,_tmpDataPath,_tmpLyricsUri,_tmpPlayStartMs,_tmpPlayEndMs,_tmpSyncUuid,_tmpHealth)
        } else {
          _result = null
        }
        // Returned from the lambda, so performSuspending hands this entity, or null, back to the
        // caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same lookup shape as findByMediaStoreId, but keyed on the text column syncUuid; a value no row
   * holds yields null.
   */
  public override suspend fun findBySyncUuid(syncUuid: String): SongEntity? {
    val _sql: String = "SELECT * FROM songs WHERE syncUuid = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // bindText here, where the other lookups use bindLong; the bind call follows the Kotlin
        // type of the argument.
        _stmt.bindText(_argIndex, syncUuid)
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
        val _result: SongEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDisplayTitle: String
          _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpDateAdded: Long
          _tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded)
          val _tmpDataPath: String
          _tmpDataPath = _stmt.getText(_columnIndexOfDataPath)
          val _tmpLyricsUri: String
          _tmpLyricsUri = _stmt.getText(_columnIndexOfLyricsUri)
          val _tmpPlayStartMs: Long
          _tmpPlayStartMs = _stmt.getLong(_columnIndexOfPlayStartMs)
          val _tmpPlayEndMs: Long
          _tmpPlayEndMs = _stmt.getLong(_columnIndexOfPlayEndMs)
          val _tmpSyncUuid: String
          _tmpSyncUuid = _stmt.getText(_columnIndexOfSyncUuid)
          val _tmpHealth: String
          _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          _result = SongEntity(_tmpId,_tmpMediaStoreId,_tmpTitle,_tmpDisplayTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpUri,_tmpAlbumId,_tmpDateAdded,_tmpDataPath,_tmpLyricsUri,_tmpPlayStartMs,_tmpPlayEndMs,_tmpSyncUuid,_tmpHealth)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as observeAll, run once on a read-only connection with no table
   * tracking, so the returned list does not change after later writes.
   */
  public override suspend fun getAllOnce(): List<SongEntity> {
    val _sql: String = "SELECT * FROM songs ORDER BY title COLLATE NOCASE ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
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
        // Rows are added in result order, so the list keeps the title sort from the SQL.
        while (_stmt.step()) {
          val _item: SongEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDisplayTitle: String
          _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpDateAdded: Long
          _tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded)
          val _tmpDataPath: String
          _tmpDataPath = _stmt.getText(_columnIndexOfDataPath)
          val _tmpLyricsUri: String
          _tmpLyricsUri = _stmt.getText(_columnIndexOfLyricsUri)
          val _tmpPlayStartMs: Long
          _tmpPlayStartMs = _stmt.getLong(_columnIndexOfPlayStartMs)
          val _tmpPlayEndMs: Long
          _tmpPlayEndMs = _stmt.getLong(_columnIndexOfPlayEndMs)
          val _tmpSyncUuid: String
          _tmpSyncUuid = _stmt.getText(_columnIndexOfSyncUuid)
          val _tmpHealth: String
          _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          _item = SongEntity(_tmpId,_tmpMediaStoreId,_tmpTitle,_tmpDisplayTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpUri,_tmpAlbumId,_tmpDateAdded,_tmpDataPath,_tmpLyricsUri,_tmpPlayStartMs,_tmpPlayEndMs,_tmpSyncUuid,_tmpHealth)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up by the same id column that the upsert UPDATE keys on; it returns null when no row has
   * that id.
   */
  public override suspend fun findById(songId: Long): SongEntity? {
    val _sql: String = "SELECT * FROM songs WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, songId)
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
        val _result: SongEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMediaStoreId: Long
          _tmpMediaStoreId = _stmt.getLong(_columnIndexOfMediaStoreId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDisplayTitle: String
          _tmpDisplayTitle = _stmt.getText(_columnIndexOfDisplayTitle)
          val _tmpArtist: String
          _tmpArtist = _stmt.getText(_columnIndexOfArtist)
          val _tmpAlbum: String
          _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
          val _tmpDuration: Long
          _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpAlbumId: Long
          _tmpAlbumId = _stmt.getLong(_columnIndexOfAlbumId)
          val _tmpDateAdded: Long
          _tmpDateAdded = _stmt.getLong(_columnIndexOfDateAdded)
          val _tmpDataPath: String
          _tmpDataPath = _stmt.getText(_columnIndexOfDataPath)
          val _tmpLyricsUri: String
          _tmpLyricsUri = _stmt.getText(_columnIndexOfLyricsUri)
          val _tmpPlayStartMs: Long
          _tmpPlayStartMs = _stmt.getLong(_columnIndexOfPlayStartMs)
          val _tmpPlayEndMs: Long
          _tmpPlayEndMs = _stmt.getLong(_columnIndexOfPlayEndMs)
          val _tmpSyncUuid: String
          _tmpSyncUuid = _stmt.getText(_columnIndexOfSyncUuid)
          val _tmpHealth: String
          _tmpHealth = _stmt.getText(_columnIndexOfHealth)
          _result = SongEntity(_tmpId,_tmpMediaStoreId,_tmpTitle,_tmpDisplayTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpUri,_tmpAlbumId,_tmpDateAdded,_tmpDataPath,_tmpLyricsUri,_tmpPlayStartMs,_tmpPlayEndMs,_tmpSyncUuid,_tmpHealth)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction. If no row has this id, the UPDATE changes nothing and the call
   * still returns normally, since no affected-row count is read.
   */
  public override suspend fun updateSyncUuid(id: Long, syncUuid: String) {
    val _sql: String = "UPDATE songs SET syncUuid = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncUuid)
        // Positions follow the SQL text: the new value goes at 1 and the WHERE id at 2.
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single step() executes the whole UPDATE; there are no result rows to iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only uri, displayTitle and duration. title keeps its old value, so observeAll and
   * getAllOnce keep sorting this song by that old title.
   */
  public override suspend fun updateExternalSong(
    id: Long,
    uri: String,
    displayTitle: String,
    duration: Long,
  ) {
    val _sql: String = "UPDATE songs SET uri = ?, displayTitle = ?, duration = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uri)
        _argIndex = 2
        _stmt.bindText(_argIndex, displayTitle)
        _argIndex = 3
        _stmt.bindLong(_argIndex, duration)
        _argIndex = 4
        // The id is bound last, at 4, because the WHERE clause comes after the three SET values.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This DELETE names only the `songs` table. Rows in playlist_songs that point at this id are
   * cleared by deleteRelationsBySong, which runs as its own transaction rather than inside this
   * one.
   */
  public override suspend fun deleteSongById(id: Long) {
    val _sql: String = "DELETE FROM songs WHERE id = ?"
    // Runs in a write transaction. Deleting an id that no row has is not an error.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteRelationsBySong(songId: Long) {
    // This acts on playlist_songs, which observeAll does not watch, so calling it does not re-emit
    // the song list.
    val _sql: String = "DELETE FROM playlist_songs WHERE songId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Matched against playlist_songs.songId, so one step removes every playlist entry for this
        // song at once.
        _stmt.bindLong(_argIndex, songId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes displayTitle only. The sort in observeAll and getAllOnce reads title, so a rename
   * through this call does not move the song in those lists.
   */
  public override suspend fun updateDisplayTitle(songId: Long, title: String) {
    val _sql: String = "UPDATE songs SET displayTitle = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindLong(_argIndex, songId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces lyricsUri with the given text as is; the only row touched is the one with this id.
   */
  public override suspend fun updateLyrics(songId: Long, lyricsUri: String) {
    val _sql: String = "UPDATE songs SET lyricsUri = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, lyricsUri)
        _argIndex = 2
        _stmt.bindLong(_argIndex, songId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores both bounds as given, in one statement. For example, startMs 15000 and endMs 90000 bind
   * to positions 1 and 2, and songId binds to 3.
   */
  public override suspend fun updatePlaybackClip(
    songId: Long,
    startMs: Long,
    endMs: Long,
  ) {
    val _sql: String = "UPDATE songs SET playStartMs = ?, playEndMs = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, startMs)
        _argIndex = 2
        _stmt.bindLong(_argIndex, endMs)
        _argIndex = 3
        _stmt.bindLong(_argIndex, songId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets health for one row; updateHealthBatch does the same for many rows in a single statement.
   */
  public override suspend fun updateHealth(songId: Long, health: String) {
    val _sql: String = "UPDATE songs SET health = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, health)
        _argIndex = 2
        _stmt.bindLong(_argIndex, songId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built per call because the number of placeholders equals songIds.size. For example,
   * ids [4, 7, 9] give "UPDATE songs SET health = ? WHERE id IN (?,?,?)".
   */
  public override suspend fun updateHealthBatch(songIds: List<Long>, health: String) {
    // The SQL is built before performSuspending, so its text is fixed before a connection is
    // taken.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE songs SET health = ? WHERE id IN (")
    val _inputSize: Int = songIds.size
    // Writes one ? per id, comma separated. A size of 0 writes none and leaves an empty IN list,
    // which SQLite accepts and which matches no row.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // health takes position 1 because its ? comes before the IN list.
        _stmt.bindText(_argIndex, health)
        _argIndex = 2
        // Ids fill positions 2 onward in list order: for [4, 7, 9], 4 goes at 2, 7 at 3 and 9 at
        // 4. A repeated id binds twice, but its row is still updated once.
        for (_item: Long in songIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // One step() updates every matching row.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes uri and dataPath in one statement, so no reader sees one updated without the other.
   */
  public override suspend fun updateSource(
    songId: Long,
    uri: String,
    dataPath: String,
  ) {
    val _sql: String = "UPDATE songs SET uri = ?, dataPath = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uri)
        _argIndex = 2
        _stmt.bindText(_argIndex, dataPath)
        _argIndex = 3
        _stmt.bindLong(_argIndex, songId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by mediaStoreId, not by id. An empty list gives an empty IN list and deletes nothing.
   */
  public override suspend fun deleteByMediaStoreIds(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM songs WHERE mediaStoreId IN (")
    val _inputSize: Int = ids.size
    // For ids [11, 12] this builds "DELETE FROM songs WHERE mediaStoreId IN (?,?)".
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Binding starts at position 1 here, since no value comes before the IN list.
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step() removes all matches. The playlist_songs rows for the deleted songs are
        // not touched by this statement.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list. Every column here is bound and read directly as Long or String, so no
     * converter classes are involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
