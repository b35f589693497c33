/*
 * Supplies the Room database implementation: it creates and checks the four tables, builds the
 * invalidation tracker that DAO flows depend on, and hands out one lazily built DAO per type. Room
 * calls the open delegate's hooks while opening the file, and onOpen starts invalidation tracking.
 * The table names in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker
 * and clearAllTables must stay identical.
 */
package com.veltetia.player.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room 2.7 style implementation of VeltetiaDatabase, kept in source like SongDao_Impl. Table and
 * column names follow the entities: `songs`, `playlists`, `playlist_songs`, `playback_state`.
 * A schema change means changing createAllTables, onValidateSchema and the version together.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class VeltetiaDatabase_Impl : VeltetiaDatabase() {
  /**
   * Each DAO is created on first request and then reused for this database instance.
   */
  private val _songDao: Lazy<SongDao> = lazy {
    SongDao_Impl(this)
  }

  private val _playlistDao: Lazy<PlaylistDao> = lazy {
    PlaylistDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 1 must equal the @Database version; the first hash string is the identity Room stores in
    // room_master_table and compares on open, so it must equal the value inserted below.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "57d06a711c27661434adb1c176ad0b95", "fddc72ea5b42c2641ec5dd57df4e01ba") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and NOT NULL flags here must agree with onValidateSchema, or opening fails
        // validation; every songs column is NOT NULL, so the SongEntity defaults supply any value
        // a caller omits.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaStoreId` INTEGER NOT NULL, `title` TEXT NOT NULL, `displayTitle` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `duration` INTEGER NOT NULL, `uri` TEXT NOT NULL, `albumId` INTEGER NOT NULL, `dateAdded` INTEGER NOT NULL, `dataPath` TEXT NOT NULL, `lyricsUri` TEXT NOT NULL, `playStartMs` INTEGER NOT NULL, `playEndMs` INTEGER NOT NULL, `syncUuid` TEXT NOT NULL, `health` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_mediaStoreId` ON `songs` (`mediaStoreId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `sortType` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, `syncUuid` TEXT NOT NULL, `bgStyleJson` TEXT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playlist_songs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `songId` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL)")
        // This unique index is what makes PlaylistDao_Impl's INSERT OR REPLACE swap out an
        // existing playlist-song pair.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_playlist_songs_playlistId_songId` ON `playlist_songs` (`playlistId`, `songId`)")
        // Not AUTOINCREMENT: the id is supplied by the caller, and only lastPlaylistId and
        // lastSongId accept NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `playback_state` (`id` INTEGER NOT NULL, `lastPlaylistId` INTEGER, `lastSongId` INTEGER, `positionMs` INTEGER NOT NULL, `playMode` INTEGER NOT NULL, `volume` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Room reads the identity hash from this fixed row id; INSERT OR REPLACE keeps it a single
        // row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '57d06a711c27661434adb1c176ad0b95')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // room_master_table is not dropped, and each table's indexes go with it.
        connection.execSQL("DROP TABLE IF EXISTS `songs`")
        connection.execSQL("DROP TABLE IF EXISTS `playlists`")
        connection.execSQL("DROP TABLE IF EXISTS `playlist_songs`")
        connection.execSQL("DROP TABLE IF EXISTS `playback_state`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the tracked tables on this connection so createFlow queries re-run after
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Each expected table is compared with what SQLite reports; the first mismatch fails.
        val _expected: List<Pair<String, TableInfo>> = listOf(
          "SongEntity" to table("songs", listOf("id" to "INTEGER", "mediaStoreId" to "INTEGER", "title" to "TEXT",
              "displayTitle" to "TEXT", "artist" to "TEXT", "album" to "TEXT", "duration" to "INTEGER", "uri" to "TEXT",
              "albumId" to "INTEGER", "dateAdded" to "INTEGER", "dataPath" to "TEXT", "lyricsUri" to "TEXT",
              "playStartMs" to "INTEGER", "playEndMs" to "INTEGER", "syncUuid" to "TEXT", "health" to "TEXT"),
              TableInfo.Index("index_songs_mediaStoreId", false, listOf("mediaStoreId"), listOf("ASC"))),
          "PlaylistEntity" to table("playlists", listOf("id" to "INTEGER", "name" to "TEXT", "createdAt" to "INTEGER",
              "sortType" to "INTEGER", "orderIndex" to "INTEGER", "syncUuid" to "TEXT", "bgStyleJson" to "TEXT"), null),
          "PlaylistSongEntity" to table("playlist_songs", listOf("id" to "INTEGER", "playlistId" to "INTEGER",
              "songId" to "INTEGER", "orderIndex" to "INTEGER"),
              TableInfo.Index("index_playlist_songs_playlistId_songId", true, listOf("playlistId", "songId"), listOf("ASC", "ASC"))),
          "PlaybackStateEntity" to table("playback_state", listOf("id" to "INTEGER", "lastPlaylistId" to "INTEGER?",
              "lastSongId" to "INTEGER?", "positionMs" to "INTEGER", "playMode" to "INTEGER", "volume" to "INTEGER"), null),
        )
        // read asks SQLite for the live table's columns and indexes, and equality compares them
        // with the expected TableInfo built by table().
        for ((_entity, _info) in _expected) {
          val _existing: TableInfo = read(connection, _info.name)
          // The message names the table and entity class and prints both descriptions, and Room
          // refuses to open the database with it.
          if (!_info.equals(_existing)) {
            return RoomOpenDelegate.ValidationResult(false, """
                |${_info.name}(com.veltetia.player.data.db.$_entity).
                | Expected:
                |""".trimMargin() + _info + """
                |
                | Found:
                |""".trimMargin() + _existing)
          }
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The first column is the primary key; a type ending in "?" is a nullable column.
   */
  private fun table(name: String, columns: List<Pair<String, String>>, index: TableInfo.Index?): TableInfo {
    // Keyed by column name, so the order of the pairs matters only for which column becomes the
    // primary key.
    val _columns: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Example: "lastSongId" to "INTEGER?" becomes type INTEGER, notNull false, primary-key
    // position 0, while "id" at index 0 gets position 1.
    columns.forEachIndexed { _i, (_name, _type) ->
      _columns.put(_name, TableInfo.Column(_name, _type.removeSuffix("?"), !_type.endsWith("?"),
          if (_i == 0) 1 else 0, null, TableInfo.CREATED_FROM_ENTITY))
    }
    // No foreign keys are expected; setOfNotNull turns a null index into an empty set, and at most
    // one index per table can be passed.
    return TableInfo(name, _columns, mutableSetOf(), setOfNotNull(index))
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Both maps are empty since there are no FTS or view tables; the table names the DAOs pass to
    // createFlow must be among those listed here.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "songs", "playlists", "playlist_songs", "playback_state")
  }

  public override fun clearAllTables() {
    // false means there are no foreign keys to switch off while rows are deleted from each listed
    // table.
    super.performClear(false, "songs", "playlists", "playlist_songs", "playback_state")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Both DAOs report empty lists, so no type converter has to be supplied to the builder.
    _typeConvertersMap.put(SongDao::class, SongDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PlaylistDao::class, PlaylistDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No auto-migrations exist at version 1, so both this set and the list below are empty.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun songDao(): SongDao = _songDao.value

  public override fun playlistDao(): PlaylistDao = _playlistDao.value
}
