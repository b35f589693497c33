package com.veltetia.player.cloud

import android.app.Application
import android.net.Uri
import com.veltetia.player.AppContainer
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.resetSingletons
import com.veltetia.player.writeWav
import com.veltetia.stubs.cloud.CloudStub
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Sync, share, pull, backup and the backup package through AppContainer's objects against the stand-in over HTTP. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val stub = CloudStub(0).start()
    private val app: Application = RuntimeEnvironment.getApplication()
    private var c = AppContainer(app).also { it.cloudClient.setBaseUrl(stub.baseUrl) }
    private val client get() = c.cloudClient

    @After
    fun stop() {
        stub.stop()
        resetSingletons()
    }

    /** Another phone: an empty database (the cloud settings stay). */
    private fun freshDevice() {
        resetSingletons()
        app.deleteDatabase("veltetia.db")
        c = AppContainer(app)
    }

    private suspend fun signUp(n: Int) {
        val code = client.requestCode("u$n@example.com", "register", "1380000000$n")!!
        client.register("1380000000$n", "secret1", "u$n@example.com", code)
    }

    /** Songs of real WAV files in a new playlist, with sync UUIDs as the view model assigns them. */
    private suspend fun playlistOf(vararg names: String): Pair<PlaylistEntity, List<SongEntity>> {
        val ids = names.mapIndexed { i, n ->
            val f = writeWav(File(app.filesDir, "music/$n.wav"), 300, 300.0 + 100 * i)
            c.songRepository.upsertExternal(SongEntity(mediaStoreId = n.hashCode().toLong(), title = n, displayTitle = n,
                artist = "a", album = "b", duration = 300, uri = Uri.fromFile(f).toString(), albumId = 0, dateAdded = 0, dataPath = f.path))
        }
        val pid = c.playlistRepository.createPlaylist("列表" + names.joinToString(""))
        c.playlistRepository.addSongs(pid, ids)
        c.songRepository.ensureSyncUuids()
        val playlist = c.playlistRepository.ensureSyncUuids().first { it.id == pid }
        return playlist to c.playlistRepository.playlistSongs(pid).first()
    }

    private suspend fun merge(result: CloudSyncResult, playback: Boolean = true, order: Boolean = true) =
        mergeRemoteLibrary(c.songRepository, c.playlistRepository, result, 15, playback, order)

    private suspend fun playlistTitles(name: String): List<String> {
        val p = c.playlistRepository.playlists.first().first { it.name == name }
        return c.playlistRepository.playlistSongs(p.id).first().map { it.title }
    }

    @Test
    fun playlistSyncUploadsOnlyWhatTheCloudLacks(): Unit = runBlocking {
        signUp(1)
        val (playlist, songs) = playlistOf("甲", "乙")
        assertEquals(2, client.analyzePlaylistSync(songs).uploadCount)
        val progress = mutableListOf<TransferProgress>()
        client.syncPlaylist(playlist, songs) { progress += it }
        assertEquals(100, progress.last().percent)
        assertEquals(2, stub.store.files.size)

        val again = client.syncPlaylist(playlist, songs) {}
        assertEquals(listOf(0, 2), listOf(again.uploadCount, again.remoteCount))
        assertEquals(listOf("甲", "乙"), client.pullLibrary().songs.map { it.title })
    }

    @Test
    fun sharedPlaylistIsClaimedByAnotherAccountOntoDiskAndIntoAPlaylist(): Unit = runBlocking {
        signUp(1)
        val (playlist, songs) = playlistOf("甲", "乙")
        client.syncPlaylist(playlist, songs) {}
        val share = client.sharePlaylist(playlist, songs)

        freshDevice()
        signUp(2)
        assertEquals("分享码不存在或已失效", client.userMessage(runCatching { client.previewShare("NOPE1234") }.exceptionOrNull()!!))
        val preview = client.previewShare(share.url)
        assertEquals(2, preview.songCount)
        val claimed = client.claimShare(preview.code) {}
        merge(claimed)

        assertEquals(listOf("甲", "乙"), playlistTitles(playlist.name))
        val stored = c.songRepository.findBySyncUuid(songs[0].syncUuid)!!
        assertArrayEquals(File(songs[0].dataPath).readBytes(), File(stored.dataPath).readBytes())
    }

    @Test
    fun selectedSongsArePulledAndABackedUpSongComesBack(): Unit = runBlocking {
        signUp(1)
        val (playlist, songs) = playlistOf("甲", "乙")
        client.syncPlaylist(playlist, songs) {}
        val (_, single) = playlistOf("丙")
        client.backupSong(single[0])

        freshDevice()
        val remote = client.pullLibrary()
        assertEquals(3, remote.songs.size)
        val pulled = client.pullSelectedSongs(remote, setOf(songs[1].syncUuid)) {}
        merge(pulled, playback = false, order = false)
        assertEquals(listOf("乙"), playlistTitles(playlist.name))
        assertEquals(1, c.songRepository.allSongIds().size)

        val back = client.syncSongToLocal(single[0])
        assertArrayEquals(File(single[0].dataPath).readBytes(), back.readBytes())
    }

    @Test
    fun exportedPackageImportsIntoAFreshDatabase(): Unit = runBlocking {
        val (made, songs) = playlistOf("甲", "乙")
        c.playlistRepository.setSortType(made.id, 1)
        val playlist = c.playlistRepository.findPlaylistById(made.id)!!
        val state = PlaybackStateEntity(lastSongId = songs[1].id, positionMs = 1234, playMode = 2, volume = 60)
        val pkg = client.exportPackage(songs, listOf(playlist), state, songs[1].syncUuid, playlist.syncUuid) {
            c.playlistRepository.playlistSongs(it).first()
        }

        freshDevice()
        merge(client.importPackage(Uri.fromFile(pkg)))
        assertEquals(listOf("甲", "乙"), playlistTitles(playlist.name))
        val imported = c.playlistRepository.playlists.first().single()
        val second = c.songRepository.findBySyncUuid(songs[1].syncUuid)!!
        assertEquals(1, imported.sortType)
        assertEquals(PlaybackStateEntity(lastPlaylistId = imported.id, lastSongId = second.id, positionMs = 1234, playMode = 2, volume = 9),
            c.playlistRepository.getPlaybackState())
        assertArrayEquals(File(songs[1].dataPath).readBytes(), File(second.dataPath).readBytes())
    }
}
