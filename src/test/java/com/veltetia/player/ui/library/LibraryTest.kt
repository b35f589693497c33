package com.veltetia.player.ui.library

import androidx.compose.ui.semantics.SemanticsProperties
import com.veltetia.player.AppStart
import com.veltetia.player.TestVeltetiaApp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.seedMediaStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library screens from the app's start, in portrait: folders, play, the song menu, multi-select. */
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var s: AppStart

    @After
    fun close() {
        if (::s.isInitialized) s.close()
    }

    private fun songId(title: String) = s.model.displayedSongs.value.first { it.title == title }.id

    private fun shownTitles() = s.model.displayedSongs.value.map { it.displayTitle }

    @Test
    fun openAFolderAndGoBack() {
        seedMediaStore("晴天", "老歌/夜曲")
        s = AppStart().apply { grant() }
        // The root level: its own song and the subfolder, under the "Music" breadcrumb.
        s.waitFor("老歌")
        assertTrue(s.texts().toString(), s.shown("Music") && s.shown("晴天"))
        assertFalse(s.shown("夜曲"))
        s.click("老歌")
        s.waitFor("夜曲")
        assertFalse(s.shown("晴天"))
        s.click("返回上一级")
        s.waitFor("晴天")
        assertFalse(s.shown("夜曲"))
    }

    @Test
    fun tapASongAndItPlays() {
        s = AppStart.granted("晴天", "夜曲")
        s.click("夜曲")
        // The tapped song is current, its level is the queue and the session's player is told to play. (Robolectric's
        // resolver hands out no file descriptor for the test MediaStore's content URIs, so no audio is decoded here.)
        val id = songId("夜曲").toString()
        val player = (s.app as TestVeltetiaApp).service.get().sessions.single().player
        s.waitFor("夜曲 playing") { s.model.playerState.value.currentMediaId == id && player.playWhenReady }
        assertEquals(2, player.mediaItemCount)
    }

    @Test
    fun renameASongFromItsMenu() {
        s = AppStart.granted("晴天", "夜曲")
        s.clickIn("晴天", "歌曲操作")
        s.click("重命名")
        s.waitFor("重命名歌曲")
        s.type("晴天", "晴天（现场）")
        s.click("确定")
        s.waitFor("晴天（现场）")
        assertEquals("晴天（现场）", s.model.displayedSongs.value.first { it.title == "晴天" }.displayTitle)
    }

    @Test
    fun addTwoSongsToANewPlaylist() {
        s = AppStart.granted("晴天", "夜曲", "稻香")
        s.longClick("晴天")
        s.click("夜曲")
        s.waitFor("已选 2 首")
        s.click("加入歌单")
        s.click("＋ 新建播放列表")
        s.type("", "周末")
        s.click("创建并加入")
        // The new playlist is selected and holds the two songs.
        s.waitFor("周末 with two songs") { s.model.displayedSongs.value.size == 2 }
        assertEquals(setOf("晴天", "夜曲"), shownTitles().toSet())
        assertTrue(s.shown("周末"))
    }

    /** A new playlist 周末, selected, and the add picker opened from its blank space's add menu (a double tap). */
    private fun openAddPickerInANewPlaylist() {
        s.click("新建播放列表")
        s.type("", "周末")
        s.click("创建")
        s.click("周末")
        val blank = s.bounds("这个列表还是空的，双击空白处即可添加音乐文件或文件夹").center
        repeat(2) { s.touch(listOf(blank, blank)) }
        s.click("添加整个文件夹")
    }

    @Test
    fun aSearchInAFolderOfTheAddPickerAddsThatWholeFolder() {
        seedMediaStore("晴天", "老歌/夜曲", "老歌/稻香")
        s = AppStart().apply { grant() }
        s.waitFor("老歌")
        openAddPickerInANewPlaylist()
        s.click("老歌")
        s.type("搜索", "夜")
        s.click("＋ 整个文件夹")
        // The songs go in one by one: wait for two, then give a third time to show.
        s.waitFor("songs added") { shownTitles().size >= 2 }
        s.idle(500)
        assertEquals(setOf("夜曲", "稻香"), shownTitles().toSet())
    }

    @Test
    fun allSongsOfTheAddPickerTakesImportedSongsToo() {
        s = AppStart.granted("晴天")
        runBlocking {
            s.app.container.songRepository.upsertExternal(SongEntity(mediaStoreId = -1, title = "导入", displayTitle = "导入",
                artist = "歌手", album = "专辑", duration = 12_000, uri = "content://picked/1", albumId = 0, dateAdded = 100, dataPath = ""))
        }
        s.waitFor("导入")
        openAddPickerInANewPlaylist()
        s.click("＋ 全部歌曲")
        s.waitFor("songs added") { shownTitles().size >= 2 }
        assertEquals(setOf("晴天", "导入"), shownTitles().toSet())
    }

    @Test
    fun multiSelectTwoMoveToTheFrontAndUndo() {
        s = AppStart.granted("晴天", "夜曲", "稻香")
        s.model.addSongsToNewPlaylist("周末", listOf(songId("晴天"), songId("夜曲"), songId("稻香")))
        s.waitFor("周末 filled") { shownTitles() == listOf("晴天", "夜曲", "稻香") }
        // In a playlist a long press drags, so selection starts from the song menu.
        s.clickIn("稻香", "歌曲操作")
        s.click("多选")
        s.click("夜曲")
        s.waitFor("已选 2 首")
        s.clickIn("稻香", "歌曲操作")
        s.click("移到最前")
        s.waitFor("moved") { shownTitles() == listOf("夜曲", "稻香", "晴天") }
        s.click("撤销")
        s.waitFor("undone") { shownTitles() == listOf("晴天", "夜曲", "稻香") }
    }

    @Test
    fun anEmptyNewPlaylistNameIsRefused() {
        s = AppStart.granted("晴天")
        s.click("新建")
        s.waitFor("新建播放列表")
        s.type("", "   ")
        // 创建 stays disabled while the name is blank.
        assertTrue(s.nodes().any { "创建" in s.run { it.labels() } && SemanticsProperties.Disabled in it.config })
        s.click("取消")
        assertTrue(s.model.playlists.value.isEmpty())
    }
}
