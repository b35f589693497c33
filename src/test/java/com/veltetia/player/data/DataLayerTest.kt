/*
 * Exercises the data layer on a plain Application, with the database from VeltetiaDatabase.get and
 * repositories built directly over its DAOs. It covers MediaStore rescans, folder import through a
 * document tree, playlist membership and ordering, song edits, saved playback state, folder
 * browsing, file health checks and settings. The database and SettingsStore are process
 * singletons, so restart drops and rebuilds them to prove that values were stored rather than held
 * in memory, and every test drops them when it ends. MediaStore and document-tree content come
 * from FakeMediaProvider and DirDocumentsProvider, registered only in the tests that need them.
 */
package com.veltetia.player.data

import android.app.Application
import android.content.ContentValues
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.view.KeyEvent
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.db.VeltetiaDatabase
import com.veltetia.player.data.media.FolderInfo
import com.veltetia.player.data.media.FolderTree
import com.veltetia.player.data.media.SafImporter
import com.veltetia.player.data.media.SongHealthChecker
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.data.repo.sortedForPlaylist
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.data.settings.ShortcutAction
import com.veltetia.player.resetSingletons
import com.veltetia.player.writeWav
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** The data jobs through VeltetiaDatabase.get and the repositories built as AppContainer builds them. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Held in var fields so restart can swap in new instances.
     */
    private var db = VeltetiaDatabase.get(context)
    private var songs = SongRepository(db.songDao())
    private var playlists = PlaylistRepository(db.playlistDao())

    /** Both are process singletons: drop them as an app restart does, so the next test gets its own. */
    @After fun dropSingletons() = resetSingletons()

    private fun restart() {
        dropSingletons()
        db = VeltetiaDatabase.get(context)
        songs = SongRepository(db.songDao())
        playlists = PlaylistRepository(db.playlistDao())
    }

    /**
     * Builds a song that is not from MediaStore: mediaStoreId is the title's hash masked to 24
     * bits, negated and minus one, so it lies between -16777216 and -1 and never clashes with a
     * scanned row's positive id. An empty path gives a content uri; otherwise the uri is a file
     * uri for the path.
     */
    private fun song(title: String, path: String = "", duration: Long = 20_000, added: Long = 0) = SongEntity(
        mediaStoreId = -(title.hashCode().toLong() and 0xffffff) - 1, title = title, displayTitle = title, artist = "歌手$title",
        album = "", duration = duration, uri = if (path.isEmpty()) "content://x/$title" else Uri.fromFile(File(path)).toString(),
        albumId = 0, dateAdded = added, dataPath = path,
    )

    @Test
    fun rescanAddsUpdatesAndRemovesSongs() = runBlocking {
        // MediaStore queries in this test are served by FakeMediaProvider, shut down at the end.
        val provider = Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        val media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        fun add(title: String, duration: Long, music: Int = 1) = context.contentResolver.insert(media, ContentValues().apply {
            put("title", title); put("artist", "<unknown>"); put("album", "专辑"); put("duration", duration)
            put("album_id", 7); put("date_added", 100); put("_data", "/sdcard/Music/$title.mp3"); put("is_music", music)
        })!!
        val a = add("Alpha", 20_000)
        val b = add("Beta", 30_000)
        // Neither of these appears after the scan: one is 5 s long, the other has is_music 0.
        add("Short", 5_000)
        add("Ringtone", 20_000, music = 0)
        // An imported song with a negative mediaStoreId, which the filter below leaves out of the
        // scanned list.
        val imported = songs.upsertExternal(song("导入"))
        songs.rescan(context)
        val first = songs.allSongs.first().filter { it.mediaStoreId > 0 }
        assertEquals(listOf("Alpha", "Beta"), first.map { it.title })
        // The stored uri is the MediaStore row's content uri, and the <unknown> artist is stored
        // as 未知歌手.
        assertEquals(listOf(a.toString(), "未知歌手", "/sdcard/Music/Alpha.mp3"), first[0].let { listOf(it.uri, it.artist, it.dataPath) })
        val (alpha, beta) = first
        songs.renameDisplay(alpha.id, "我的 Alpha")
        // Sync uuids are made before the second scan so the test can check that the scan keeps
        // them.
        songs.ensureSyncUuids()
        val uuid = songs.findById(alpha.id)!!.syncUuid
        val pid = playlists.createPlaylist("列表")
        playlists.addSongs(pid, listOf(alpha.id, beta.id))

        // For the second scan, Alpha's title and duration change, Beta is deleted and Gamma is
        // new.
        context.contentResolver.update(a, ContentValues().apply { put("title", "Alpha 2"); put("duration", 25_000) }, null, null)
        context.contentResolver.delete(b, null, null)
        add("Gamma", 40_000)
        songs.rescan(context)
        val second = songs.allSongs.first()
        assertEquals(listOf("Alpha 2", "Gamma", "导入"), second.map { it.title })
        // Alpha keeps its row id, the display name set by renameDisplay and its sync uuid, while
        // its duration follows MediaStore.
        assertEquals(listOf(alpha.id, "我的 Alpha", 25_000L, uuid), second[0].let { listOf(it.id, it.displayTitle, it.duration, it.syncUuid) })
        assertEquals(imported, second[2].id) // imported songs are never removed by a scan
        // Beta's removal from MediaStore also takes it out of the playlist.
        assertEquals(listOf(alpha.id), playlists.songIdsInPlaylist(pid))
        provider.shutdown()
    }

    @Test
    fun folderImportPairsLyricsAndFillsPlaylistOnce() = runBlocking {
        // DirDocumentsProvider serves files under this folder, using paths relative to it as
        // document ids.
        DirDocumentsProvider.base = File(context.filesDir, "picked")
        writeWav(File(DirDocumentsProvider.base, "music/a/Song.wav"))
        // The lyrics sit in a sibling folder with a different case in both name and extension, yet
        // still pair with Song.wav.
        File(DirDocumentsProvider.base, "music/b/song.LRC").apply { parentFile!!.mkdirs(); writeText("[00:00.00]你好") }
        writeWav(File(DirDocumentsProvider.base, "music/c.wav"))
        File(DirDocumentsProvider.base, "music/notes.txt").writeText("不是音频")
        Robolectric.setupContentProvider(DirDocumentsProvider::class.java, DirDocumentsProvider.AUTHORITY)
        val tree = DocumentsContract.buildTreeDocumentUri(DirDocumentsProvider.AUTHORITY, "music")
        val pid = playlists.createPlaylist("导入")
        // Importing the same tree twice must not duplicate anything: the library keeps two songs
        // and the playlist two entries.
        repeat(2) { playlists.addSongs(pid, SafImporter.importFolder(context, tree).map { songs.upsertExternal(it) }) }

        val inList = playlists.playlistSongs(pid).first()
        // notes.txt is skipped, and titles come from file names without the extension.
        assertEquals(listOf("Song", "c"), inList.map { it.title })
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "music/a/Song.wav").toString(), inList[0].uri)
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, "music/b/song.LRC").toString(), inList[0].lyricsUri)
        // c.wav has no lyrics file and gets an empty lyricsUri.
        assertEquals("", inList[1].lyricsUri)
        assertEquals(2, songs.allSongIds().size)

        // A storage root: its document ids have no slash, the pairing goes by display name.
        writeWav(File(DirDocumentsProvider.base, "primary/Root.wav"))
        File(DirDocumentsProvider.base, "primary/root.lrc").writeText("[00:00.00]根目录")
        // A root tree whose document ids have the form primary:name, so root.lrc is found as
        // primary:root.lrc.
        val root = DocumentsContract.buildTreeDocumentUri(DirDocumentsProvider.AUTHORITY, "primary:")
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(root, "primary:root.lrc").toString(),
            SafImporter.importFolder(context, root).single().lyricsUri)
    }

    @Test
    fun playlistsStoreMembersOrderSortAndStyle() = runBlocking {
        val s1 = songs.upsertExternal(song("c", duration = 30_000, added = 1))
        val s2 = songs.upsertExternal(song("a", duration = 10_000, added = 3))
        val s3 = songs.upsertExternal(song("b", duration = 20_000, added = 2))
        val p1 = playlists.createPlaylist("  ")
        val p2 = playlists.createPlaylist("第二")
        // A blank name is stored as the default name.
        assertEquals("新建播放列表", playlists.findPlaylistById(p1)!!.name)
        playlists.renamePlaylist(p1, " 第一 ")
        // Names are trimmed, and a blank rename leaves p2 as 第二.
        playlists.renamePlaylist(p2, "  ")
        assertTrue(playlists.addSong(p1, s1))
        // A song already in the playlist is refused, returning false.
        assertFalse(playlists.addSong(p1, s1))
        // s2, listed twice, is added only once; after the reorder to s3, s1, s2, removing s1
        // leaves s3, s2.
        playlists.addSongs(p1, listOf(s2, s3, s2))
        playlists.reorder(p1, listOf(s3, s1, s2))
        playlists.removeSong(p1, s1)
        assertEquals(listOf(s3, s2), playlists.songIdsInPlaylist(p1))

        // Playlist order is stored too, so p2 now comes before p1.
        playlists.reorderPlaylists(listOf(p2, p1))
        playlists.setSortType(p1, 3)
        playlists.setBgStyle(p1, """{"color":"#123456"}""")
        val stored = playlists.playlists.first()
        assertEquals(listOf("第二" to "", "第一" to """{"color":"#123456"}"""), stored.map { it.name to it.bgStyleJson })
        val members = playlists.playlistSongs(p1).first()
        // Sort type 3 gives s2 before s3, type 0 keeps the playlist order s3, s2, and type 4 puts
        // s2 (added 3) before s3 (added 2).
        assertEquals(listOf(s2, s3), members.sortedForPlaylist(stored[1].sortType).map { it.id })
        assertEquals(listOf(s3, s2), members.sortedForPlaylist(0).map { it.id })
        assertEquals(listOf(s2, s3), members.sortedForPlaylist(4).map { it.id }) // newest first

        playlists.deletePlaylist(p1)
        assertNull(playlists.findPlaylistById(p1))
        // Deleting a playlist also clears its membership rows.
        assertEquals(emptyList<Long>(), playlists.songIdsInPlaylist(p1))
    }

    @Test
    fun songEditsAreStoredAndReimportKeepsThem() = runBlocking {
        val id = songs.upsertExternal(song("原名"))
        // Display names are trimmed, and the blank rename that follows leaves 新名 in place.
        songs.renameDisplay(id, "  新名 ")
        songs.renameDisplay(id, "   ")
        songs.attachLyrics(id, "content://lrc/1")
        // The stored end comes out as 20_000 although 70_000 is passed, so an end beyond the third
        // argument is cut down to it.
        songs.setPlaybackClip(id, 5_000, 70_000, 20_000)
        songs.setHealth(id, "broken")
        var s = songs.findById(id)!!
        assertEquals(listOf("新名", "content://lrc/1", 5_000L, 20_000L, "broken"), listOf(s.displayTitle, s.lyricsUri, s.playStartMs, s.playEndMs, s.health))
        // A sync uuid is set on the first import.
        assertTrue(s.syncUuid.isNotBlank())
        songs.setPlaybackClip(id, 9_000, 3_000, 20_000) // reversed bounds fall back to the whole song
        assertEquals(-1L to -1L, songs.findById(id)!!.let { it.playStartMs to it.playEndMs })

        // The same file imported again: new uri, unknown duration; edits and lyrics stay.
        assertEquals(id, songs.upsertExternal(song("原名", duration = 0).copy(uri = "content://new/1", lyricsUri = "content://lrc/2")))
        s = songs.findById(id)!!
        // The new uri and the empty dataPath come from the reimport; the stored 20_000 duration
        // wins over the new 0, and the earlier display name and lyrics win over the import's
        // lyricsUri.
        assertEquals(listOf("content://new/1", "", 20_000L, "新名", "content://lrc/1"), listOf(s.uri, s.dataPath, s.duration, s.displayTitle, s.lyricsUri))

        // Relocating sets health back to unknown, so the next check judges the new file.
        songs.relocate(id, "file:///sdcard/x.wav", "/sdcard/x.wav")
        assertEquals(listOf("file:///sdcard/x.wav", "/sdcard/x.wav", "unknown"), songs.findById(id)!!.let { listOf(it.uri, it.dataPath, it.health) })

        val pid = playlists.createPlaylist("列表")
        playlists.addSong(pid, id)
        // Deleting a song also removes it from every playlist it was in.
        songs.deleteExternal(id)
        assertNull(songs.findById(id))
        assertEquals(emptyList<Long>(), playlists.songIdsInPlaylist(pid))
    }

    @Test
    fun playbackStateIsRestoredAfterRestart() = runBlocking {
        assertNull(playlists.getPlaybackState())
        playlists.savePlaybackState(PlaybackStateEntity(lastPlaylistId = 4, lastSongId = 9, positionMs = 1234, playMode = 2, volume = 7))
        val latest = PlaybackStateEntity(lastPlaylistId = null, lastSongId = 10, positionMs = 99, playMode = 0)
        // The second save replaces the first as a whole: volume 7 from the first save does not
        // carry over.
        playlists.savePlaybackState(latest)
        restart()
        assertEquals(latest, playlists.getPlaybackState())
    }

    @Test
    fun folderTreeBrowsesStoredSongs() = runBlocking {
        // d has no path, so it counts as imported and sits outside the folder tree.
        for ((t, p) in listOf("a" to "/sdcard/Music/a.mp3", "b" to "/sdcard/Music/Pop/b.mp3", "c" to "/sdcard/Music/Pop/Old/c.mp3", "d" to "")) {
            songs.upsertExternal(song(t, path = p))
        }
        val all = songs.allSongs.first()
        // The common root is the deepest folder shared by every song with a path.
        val root = FolderTree.commonRoot(all)!!
        assertEquals("/sdcard/Music", root)
        val contents = FolderTree.contentsOf(all, root)
        // Pop counts 2 songs because c in Pop/Old is included.
        assertEquals(listOf(FolderInfo("/sdcard/Music/Pop", "Pop", 2)), contents.subFolders)
        assertEquals(listOf("a"), contents.songs.map { it.title })
        assertEquals(listOf("d"), FolderTree.importedAtRoot(all).map { it.title })
        // Paths are compared by whole folder names, so /music and /musicals give null rather than
        // the shared text prefix.
        assertNull(FolderTree.commonRoot(listOf(song("x", "/music/x.mp3"), song("y", "/musicals/y.mp3"))))
    }

    @Test
    fun healthCheckTellsPlayableBrokenAndMissingFiles() = runBlocking {
        val ok = writeWav(File(context.filesDir, "ok.wav"), 1000)
        // Registers a duration for ok.wav with Robolectric's metadata retriever, which is what
        // lets it read as playable.
        ShadowMediaMetadataRetriever.addMetadata(ok.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        val broken = File(context.filesDir, "broken.wav").apply { writeText("不是音频") }
        val gone = File(context.filesDir, "gone.wav")
        for (f in listOf(ok, broken, gone)) songs.upsertExternal(song(f.name).copy(uri = Uri.fromFile(f).toString()))
        // Each check's raw value is stored as the song's health.
        for (s in songs.allSongs.first()) songs.setHealth(s.id, SongHealthChecker.check(context, s).raw)
        // A text file reads as broken, and a path with no file as missing.
        assertEquals(mapOf("broken.wav" to "broken", "gone.wav" to "missing", "ok.wav" to "ok"),
            songs.allSongs.first().associate { it.title to it.health })
    }

    @Test
    fun settingsSurviveRestart() {
        SettingsStore.get(context).apply {
            listRowHeight = 80
            fadeEnabled = false
            beginShortcutCapture(ShortcutAction.VOLUME_UP)
            // Capturing MEDIA_NEXT for VOLUME_UP is refused with a message because next already
            // uses that key; the second capture with VOLUME_UP succeeds.
            assertEquals("该按键已用于「下一曲」", captureShortcut(KeyEvent.KEYCODE_MEDIA_NEXT))
            beginShortcutCapture(ShortcutAction.VOLUME_UP)
            captureShortcut(KeyEvent.KEYCODE_VOLUME_UP)
            // Removing DPAD_LEFT from PREVIOUS leaves MEDIA_PREVIOUS as its only binding.
            removeShortcut(ShortcutAction.PREVIOUS, KeyEvent.KEYCODE_DPAD_LEFT)
        }
        restart()
        val store = SettingsStore.get(context)
        assertEquals(80, store.listRowHeight)
        assertFalse(store.fadeEnabled)
        // After the restart, bindings and the reverse lookup from key to action both come back
        // from storage.
        assertEquals(listOf(KeyEvent.KEYCODE_VOLUME_UP), store.shortcutBindings[ShortcutAction.VOLUME_UP])
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS), store.shortcutBindings[ShortcutAction.PREVIOUS])
        assertEquals(ShortcutAction.VOLUME_UP, store.actionForShortcut(KeyEvent.KEYCODE_VOLUME_UP))
    }
}
