/*
 * Runs each playlist job twice: in portrait with its chips row, and in landscape with its sidebar.
 * The tests drive creation, renaming, sorting, background style, reordering and deletion through
 * the UI, and read the results from the view model's playlists and displayed songs. create() fills
 * the new-playlist dialog and waits for the name on screen before a test goes on.
 */
package com.veltetia.player.ui.playlist

import com.veltetia.player.AppStart
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/** Playlists from the app's start: the portrait chips row and the landscape sidebar, each job in both. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class PlaylistsTest(private val landscape: Boolean) {
    companion object {
        /**
         * The runner calls this to get the parameters, so it must be static on the JVM; each array
         * is one constructor argument.
         */
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "landscape={0}")
        fun orientations() = listOf(arrayOf<Any>(false), arrayOf<Any>(true))
    }

    private lateinit var s: AppStart

    @After
    fun close() {
        if (::s.isInitialized) s.close()
    }

    private fun names() = s.model.playlists.value.map { it.name }

    private fun start(vararg titles: String) = AppStart.granted(*titles, landscape = landscape).also { s = it }

    private fun create(name: String) {
        s.click("新建播放列表")
        s.type("", name)
        s.click("创建")
        // Later steps long-press or drag the name, so it must be shown first.
        s.waitFor(name)
    }

    @Test
    fun createAndRenameAPlaylist() {
        start("晴天")
        create("周末")
        s.longClick("周末")
        s.click("重命名")
        s.type("周末", "周日")
        s.click("确定")
        s.waitFor("周日")
        assertEquals(listOf("周日"), names())
    }

    @Test
    fun sortAPlaylistByTitle() {
        start("b夜曲", "a晴天", "c稻香")
        val ids = s.model.displayedSongs.value.associate { it.title to it.id }
        // The songs are added in b, c, a order, so a sort by title visibly changes it.
        s.model.addSongsToNewPlaylist("周末", listOf("b夜曲", "c稻香", "a晴天").map { ids.getValue(it) })
        s.waitFor("周末 filled") { s.model.displayedSongs.value.map { it.title } == listOf("b夜曲", "c稻香", "a晴天") }
        s.longClick("周末")
        s.click("按歌名")
        s.waitFor("sorted") { s.model.displayedSongs.value.map { it.title } == listOf("a晴天", "b夜曲", "c稻香") }
        // The title sort is saved on the playlist as sortType 1.
        assertEquals(1, s.model.playlists.value.single().sortType)
        // The menu ticks the playlist's own sort.
        s.longClick("周末")
        s.waitFor("✓ 按歌名")
    }

    @Test
    fun aBackgroundStyleIsKeptAfterARestart() {
        start("晴天")
        create("周末")
        s.longClick("周末")
        s.click("外观")
        s.click("确定")
        // Confirming the 外观 dialog unchanged still saves a non-empty style.
        s.waitFor("style saved") { s.model.playlists.value.single().bgStyleJson.isNotEmpty() }
        val style = s.model.playlists.value.single().bgStyleJson
        // The first start is closed before the second is made with the same orientation.
        s.close()
        // A new start: a new activity and a new AppViewModel read the same database.
        s = AppStart(landscape)
        s.waitFor("周末")
        assertEquals(style, s.model.playlists.value.single().bgStyleJson)
    }

    @Test
    fun reorderTwoPlaylists() {
        start("晴天")
        create("一")
        create("二")
        assertEquals(listOf("一", "二"), names())
        // Drag 二's handle onto 一: it goes before it.
        s.drag("二", if (landscape) "拖动排序" else "拖动列表排序", onto = "一")
        s.waitFor("reordered") { names() == listOf("二", "一") }
    }

    @Test
    fun deleteAPlaylist() {
        start("晴天")
        create("一")
        create("二")
        s.longClick("一")
        s.click("删除")
        s.waitFor("deleted") { names() == listOf("二") }
        assertFalse(s.shown("一"))
        assertTrue(s.shown("二"))
    }
}
