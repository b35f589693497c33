/*
 * Runs playlist sync, sharing, pulling, single-song backup and backup-package export and import
 * through an AppViewModel over the app container, with the container's cloud client aimed at a
 * fresh CloudStub. Songs are real WAV files under the app's files folder, added with
 * upsertExternal and gathered into a playlist. forget deletes the local rows as if on another
 * phone, so pulls, claims and imports must rebuild songs and playlists from the cloud or the
 * package. View-model actions return a Job whose work runs on the main looper; done pumps that
 * looper until the job ends, and only then does the test read the view model's state flows.
 */
package com.veltetia.player.cloud

import android.net.Uri
import android.os.Looper
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.resetSingletons
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.writeWav
import com.veltetia.stubs.cloud.CloudStub
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sync, share, pull, backup and the backup package through AppViewModel and AppContainer against the stand-in over HTTP. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    private val stub = CloudStub(0).start()
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp
    private val c = app.container.also { it.cloudClient.setBaseUrl(stub.baseUrl) }
    private val vm = AppViewModel(app)

    @After
    fun stop() {
        stub.stop()
        // Closes the database and drops the other singletons so the next test opens its own.
        resetSingletons()
    }

    /** Runs the main looper until the view model's job is over. */
    private fun done(job: Job) {
        // A 20-second limit makes a job that never ends fail the test instead of hanging it; each
        // pass runs the main looper's queued work and sleeps briefly so background work can move
        // on.
        val until = System.currentTimeMillis() + 20_000
        while (!job.isCompleted) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Songs of real WAV files in a new playlist named after them. */
    private suspend fun playlistOf(vararg names: String): Pair<Long, List<SongEntity>> {
        val ids = names.mapIndexed { i, n ->
            val f = writeWav(File(app.filesDir, "music/$n.wav"), 300, 300.0 + 100 * i)
            // mediaStoreId comes from the name's hashCode, giving each name its own id, and
            // dataPath points at the WAV so later checks can read its bytes.
            c.songRepository.upsertExternal(SongEntity(mediaStoreId = n.hashCode().toLong(), title = n, displayTitle = n,
                artist = "a", album = "b", duration = 300, uri = Uri.fromFile(f).toString(), albumId = 0, dateAdded = 0, dataPath = f.path))
        }
        val pid = c.playlistRepository.createPlaylist(names.joinToString(""))
        c.playlistRepository.addSongs(pid, ids)
        // Returns the playlist id with its stored song rows, whose ids and syncUuid values the
        // tests use later.
        return pid to c.playlistRepository.playlistSongs(pid).first()
    }

    /** What another phone starts from: none of these songs and playlists. */
    private suspend fun forget(songs: List<SongEntity>, playlistId: Long) {
        c.songRepository.removeRecords(songs.map { it.id })
        c.playlistRepository.deletePlaylist(playlistId)
    }

    private suspend fun playlistTitles(name: String): List<String> {
        // Looks a playlist up by name, since pulls, claims and imports recreate it under a new id.
        val p = c.playlistRepository.playlists.first().first { it.name == name }
        return c.playlistRepository.playlistSongs(p.id).first().map { it.title }
    }

    private fun bytes(song: SongEntity) = File(song.dataPath).readBytes()

    @Test
    fun playlistSyncUploadsOnlyWhatTheCloudLacks(): Unit = runBlocking {
        c.cloudClient.signUp(1)
        val (pid, songs) = playlistOf("甲", "乙")
        done(vm.analyzePlaylistSync(pid))
        // The first analysis finds both songs missing from the cloud.
        assertEquals(2, vm.syncAnalysis.value!!.uploadCount)
        done(vm.startPlaylistSync(pid))
        assertEquals(2, stub.store.files.size)

        // A second sync uploads nothing: both songs are already remote, and the playlist now
        // counts as synced.
        done(vm.startPlaylistSync(pid))
        assertEquals(listOf(0, 2), vm.syncAnalysis.value!!.let { listOf(it.uploadCount, it.remoteCount) })
        assertEquals(setOf(pid), vm.syncedPlaylistIds.value)

        // Pulled back onto this phone, a song keeps its library row (a rescan still finds it).
        val first = c.songRepository.findById(songs[0].id)!!
        done(vm.pullCloudLibrary())
        // The song is pulled while its local row still exists, and the row keeps its mediaStoreId
        // rather than being replaced.
        done(vm.pullSelectedCloudSongs(setOf(first.syncUuid)))
        assertEquals(first.mediaStoreId, c.songRepository.findById(first.id)!!.mediaStoreId)
    }

    @Test
    fun sharedPlaylistIsClaimedByAnotherAccountOntoDiskAndIntoAPlaylist(): Unit = runBlocking {
        c.cloudClient.signUp(1)
        val (pid, songs) = playlistOf("甲", "乙")
        done(vm.startPlaylistSync(pid))
        done(vm.shareCloudPlaylist(pid))
        val url = vm.shareResult.value!!.url

        // Deleting the local songs and playlist, then signing up a second account, makes the claim
        // run as another user who has nothing local.
        forget(songs, pid)
        c.cloudClient.signUp(2)
        // An unknown code only leaves a failure message on the client state, while the full share
        // URL is accepted as input.
        done(vm.previewCloudShare("NOPE1234"))
        assertEquals("失败：分享码不存在或已失效", c.cloudClient.state.value.message)
        done(vm.previewCloudShare(url))
        assertEquals(2, vm.sharePreview.value!!.songCount)
        done(vm.claimPreviewedShare())

        assertEquals(listOf("甲", "乙"), playlistTitles("甲乙"))
        // The claimed song's file matches the original byte for byte.
        assertArrayEquals(bytes(songs[0]), bytes(c.songRepository.findBySyncUuid(songs[0].syncUuid)!!))
    }

    @Test
    fun selectedSongsArePulledAndABackedUpSongComesBack(): Unit = runBlocking {
        c.cloudClient.signUp(1)
        val (pid, songs) = playlistOf("甲", "乙")
        // A second one-song playlist whose song is backed up on its own rather than synced with a
        // playlist.
        val (_, one) = playlistOf("丙")
        done(vm.startPlaylistSync(pid))
        done(vm.backupSong(one[0]))

        forget(songs + one, pid)
        done(vm.pullCloudLibrary())
        // The remote library lists all three songs: two from the playlist sync and one from the
        // backup.
        assertEquals(3, vm.remoteLibrary.value!!.songs.size)
        done(vm.pullSelectedCloudSongs(setOf(songs[1].syncUuid)))
        // Only the selected song comes back, into the rebuilt playlist, and it is the only song in
        // the library.
        assertEquals(listOf("乙"), playlistTitles("甲乙"))
        assertEquals(1, c.songRepository.allSongIds().size)

        val pulled = c.songRepository.findBySyncUuid(songs[1].syncUuid)!!
        // With its row kept but its file deleted, syncSongToLocal fetches the file again for the
        // same row.
        File(pulled.dataPath).delete()
        done(vm.syncSongToLocal(pulled))
        assertArrayEquals(bytes(songs[1]), bytes(c.songRepository.findById(pulled.id)!!))
    }

    @Test
    fun exportedPackageImportsIntoAnEmptyLibrary(): Unit = runBlocking {
        val (pid, songs) = playlistOf("甲", "乙")
        // A sort type and a playback state pointing at the playlist and its second song, both
        // expected back after import.
        c.playlistRepository.setSortType(pid, 3)
        c.playlistRepository.savePlaybackState(PlaybackStateEntity(lastPlaylistId = pid, lastSongId = songs[1].id, positionMs = 1234, playMode = 2, volume = 1))
        var pkg: File? = null
        done(vm.exportCloudPackage { pkg = it })

        forget(songs, pid)
        done(vm.importCloudPackage(Uri.fromFile(pkg!!)))
        assertEquals(listOf("甲", "乙"), playlistTitles("甲乙"))
        val imported = c.playlistRepository.playlists.first().single()
        val second = c.songRepository.findBySyncUuid(songs[1].syncUuid)!!
        assertEquals(3, imported.sortType)
        // Ids change on import, so the restored state must point at the new playlist and song ids
        // while position, mode and volume stay the same.
        assertEquals(PlaybackStateEntity(lastPlaylistId = imported.id, lastSongId = second.id, positionMs = 1234, playMode = 2, volume = 1),
            c.playlistRepository.getPlaybackState())
        assertArrayEquals(bytes(songs[1]), bytes(second))
    }
}
