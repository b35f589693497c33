/*
 * Drives the library health check through the landscape UI with three songs: 好歌 is left whole, 丢失
 * is deleted from disk, and 损坏 is overwritten and never declared decodable. With all three in
 * playlist 常听, it opens the report from 全部歌曲's long-press menu and checks the tallies, the
 * playlist's problem badge and the clipboard export. Then it relocates 丢失, removes 损坏 and
 * re-checks until no problem remains.
 */
package com.veltetia.player.ui.components

import android.content.ClipboardManager
import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.veltetia.player.AppStart
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.writeWav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The file health check from the app's start (landscape: the sidebar's 全部歌曲 menu checks the library). */
@RunWith(RobolectricTestRunner::class)
class HealthCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    private var start: AppStart? = null

    @After
    fun close() { start?.close() }

    /** Robolectric has no decoder: a file that decodes is declared so, as a device's decoder would find it. */
    private fun decodes(source: DataSource) =
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000")

    @Test
    fun libraryCheckReportsTheProblemsThatRelocateAndRemoveMend() {
        val s = AppStart.granted("好歌", "丢失", "损坏", landscape = true).also { start = it }
        val songs = s.model.allSongs.value
        fun song(title: String) = s.model.allSongs.value.first { it.title == title }
        // Every song but 损坏 gets a duration, so 丢失's only fault is its deleted file and 损坏's is
        // that nothing decodes it.
        songs.forEach { if (it.title != "损坏") decodes(DataSource.toDataSource(app, Uri.parse(it.uri))) }
        File(song("丢失").dataPath).delete()
        // The file stays present, so the check counts it as broken rather than missing.
        File(song("损坏").dataPath).writeBytes(ByteArray(2048) { 7 })
        s.model.createPlaylist("常听")
        s.waitFor("常听")
        s.model.addSongIdsToCurrentPlaylist(songs.map { it.id })
        s.waitFor("the songs in 常听") { s.model.displayedSongs.value.size == 3 }

        s.longClick("全部歌曲")
        s.click("检查曲库")
        s.waitFor("可用性检查报告")
        assertTrue(s.shown("共 3 首：正常 1 / 丢失 1 / 损坏 1"))
        assertTrue(s.shown("丢失（1）"))
        assertTrue(s.shown("损坏（1）"))
        // The playlist holding them shows its problem count.
        s.waitFor("!2")

        s.click("导出问题清单")
        val copied = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text
        // Each group is its name and a colon, then each song indented two spaces as title, tab,
        // path; 丢失 comes before 损坏.
        assertEquals("丢失：\n  丢失\t${song("丢失").dataPath}\n损坏：\n  损坏\t${song("损坏").dataPath}", copied)

        s.click("重新定位")
        val found = writeWav(File(app.filesDir, "找回/丢失.wav"), 12_000, rate = 4000)
        // The new file must be declared decodable too, or the relocated song would count as
        // broken.
        decodes(DataSource.toDataSource(found.path))
        s.pick(Uri.fromFile(found))
        s.waitFor("the relocated song is good") { song("丢失").health == SongHealth.OK.raw }
        // Only 损坏 is left as a problem in 常听.
        s.waitFor("!1")

        s.click("移除")
        s.waitFor("the broken song gone") { s.model.allSongs.value.none { it.title == "损坏" } }
        s.click("重新检查")
        s.waitFor("没有发现问题，全部歌曲均可正常播放。")
        s.click("返回")
        s.waitFor("no badge") { !s.shown("!1") }
        // 好歌 and the relocated 丢失 remain.
        assertEquals(2, s.model.allSongs.value.size)
    }
}
