/*
 * Plays real WAV files through the app's player from a portrait start and checks the player bar,
 * the volume bar, Now Playing's lyrics and the clip editor against the view model's state.
 * started() writes each title as a WAV under filesDir/Music and upserts it as an external song
 * before the activity exists. It then waits for the titles on screen and in the view model. Tests
 * that need a song current go through playAndPause, which sets repeat-one first.
 */
package com.veltetia.player.ui.playerbar

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import com.veltetia.player.AppStart
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.player.PlaybackMode
import com.veltetia.player.writeWav
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.abs

/** Player bar, volume bar, Now Playing and the clip editor, from the app's start (portrait). */
@RunWith(RobolectricTestRunner::class)
class PlaybackScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private var start: AppStart? = null

    @After
    fun close() { start?.close() }

    /**
     * The app started with [titles] imported as files (as the system picker's import stores them), so the player reads
     * them from disk: Robolectric hands out no provider's file descriptors.
     */
    private fun started(vararg titles: String): AppStart {
        // Set before AppStart is built, so the app starts with fading off.
        SettingsStore.get(app).fadeEnabled = false
        runBlocking {
            // mediaStoreId = -1 - i gives each file its own negative id: -1, -2, and so on.
            titles.forEachIndexed { i, title ->
                val f = writeWav(File(app.filesDir, "Music/$title.wav"), 12_000, rate = 4000)
                (app as VeltetiaApp).container.songRepository.upsertExternal(SongEntity(mediaStoreId = -1L - i, title = title,
                    displayTitle = title, artist = "歌手", album = "专辑", duration = 12_000, uri = Uri.fromFile(f).toString(),
                    albumId = 0, dateAdded = 100, dataPath = f.path))
            }
        }
        return AppStart().also { s ->
            start = s
            s.grant()
            titles.forEach(s::waitFor)
            // Both the screen and allSongs are awaited, since the tests read either.
            s.waitFor("the songs in the ViewModel") { s.model.allSongs.value.size == titles.size }
        }
    }

    /** Repeat-one keeps the song current: Robolectric's audio output takes a whole file at once. */
    private fun playAndPause(s: AppStart, title: String) {
        // The mode button cycles: from 列表循环, two taps (through 随机播放) reach 单曲循环, and a further tap
        // gives 顺序播放, as the first test checks.
        s.click("列表循环")
        s.click("随机播放")
        s.waitFor("单曲循环")
        s.click(title)
        s.click("正在播放 · 点击暂停")
        s.waitFor("已暂停 · 点击播放")
    }

    @Test
    fun playPauseAndModeButtonsFollowThePlayer() {
        val s = started("晴天", "夜曲")
        playAndPause(s, "晴天")
        assertFalse(s.model.playerState.value.isPlaying)
        assertEquals(PlaybackMode.SINGLE_LOOP, s.model.playerState.value.playMode)
        s.click("已暂停 · 点击播放")
        s.waitFor("正在播放 · 点击暂停")
        s.click("单曲循环")
        s.waitFor("顺序播放")
        assertEquals(PlaybackMode.SEQUENTIAL, s.model.playerState.value.playMode)
    }

    @Test
    fun volumeBarSetsTheMusicVolumeAndFollowsTheHardwareKeys() {
        val s = started("晴天")
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The bar stands 190 dp tall, 4 dp above its icon; its top edge is the maximum.
        val icon = s.bounds("音量")
        val dp = app.resources.displayMetrics.density
        // y is 188 dp above the bar's bottom, 2 dp inside its top edge; both points are at one
        // spot, a tap rather than a drag.
        s.touch(listOf(Offset(icon.center.x, icon.top - 4 * dp - 188 * dp), Offset(icon.center.x, icon.top - 4 * dp - 188 * dp)))
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        // The broadcast the system sends on a volume change; setPackage keeps it inside the app.
        app.sendBroadcast(Intent("android.media.VOLUME_CHANGED_ACTION").setPackage(app.packageName))
        // volumeLevel follows the stream after the broadcast, not the earlier touch's value.
        s.waitFor("the bar at 3") { s.model.volumeLevel.value == 3 }
    }

    @Test
    fun nowPlayingHighlightsTheLyricLineAtThePosition() {
        val s = started("晴天")
        // Lines at 0 s, 4 s and 8 s: a position of 5000 ms lies in the second line's span.
        File(app.filesDir, "Music/晴天.lrc").writeText("[00:00.00]第一句\n[00:04.00]第二句\n[00:08.00]第三句\n")
        playAndPause(s, "晴天")
        s.model.seekTo(5_000)
        s.click("晴天")
        s.waitFor("第二句")
        // Takes the last node whose labels hold the line, asks it for its text layout and reads
        // the font size.
        fun size(line: String) = s.nodes().last { line in with(s) { it.labels() } }.let { node ->
            val layouts = mutableListOf<TextLayoutResult>()
            node.config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            layouts.single().layoutInput.style.fontSize
        }
        // The active line is drawn at 17 sp, the others at 13 sp.
        s.waitFor("the active line") { size("第二句") == 17.sp }
        assertEquals(13.sp, size("第一句"))
        assertEquals(13.sp, size("第三句"))
        s.click("返回")
        assertFalse(s.shown("第二句"))
    }

    @Test
    fun withoutLyricsAPickedLrcFileIsAttached() {
        val s = started("夜曲")
        playAndPause(s, "夜曲")
        s.click("夜曲")
        s.click("选择歌词文件")
        // The system picker hands back a document's content URI.
        val lrc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2F夜曲.lrc")
        // The resolver opens this URI as the given LRC text.
        shadowOf(app.contentResolver).registerInputStreamSupplier(lrc) { "[00:00.00]选来的第一句\n".byteInputStream() }
        s.pick(lrc)
        s.waitFor("选来的第一句")
        // The attached file is stored on the song as the URI's string.
        assertEquals(lrc.toString(), s.model.allSongs.value.single().lyricsUri)
    }

    @Test
    fun clipDraggedToOneToTwoSecondsIsSavedAndPlaybackStartsThere() {
        val s = started("晴天")
        s.click("歌曲操作")
        s.click("剪辑")
        s.waitFor("剪辑 · 晴天")
        // The waveform box (full width less 18 dp each side, 160 dp tall) sits 10 dp above the times line.
        val dp = app.resources.displayMetrics.density
        val times = s.bounds("开始 0:00  ·  结束 0:12  ·  片段 0:12")
        // The vertical middle of the 160 dp box: its bottom is 10 dp above the times line, and
        // half its height is 80 dp.
        val y = times.top - 10 * dp - 80 * dp
        val left = 18 * dp
        val width = s.activity.window.decorView.width - 36 * dp
        // Maps a second of the 12 s song linearly across the box: x(0) is its left edge, x(6) its
        // middle, x(12) its right edge.
        fun x(sec: Float) = left + width * sec / 12f
        // Starts 2 px inside the left edge, taking the start handle, and drags it to 1 s; the next
        // line takes the end handle from 2 px inside the right edge to 2 s.
        s.touch(listOf(Offset(x(0f) + 2, y), Offset(x(0.5f), y), Offset(x(1f), y), Offset(x(1f), y)))
        s.touch(listOf(Offset(x(12f) - 2, y), Offset(x(6f), y), Offset(x(2f), y), Offset(x(2f), y)))
        s.waitFor("开始 0:01  ·  结束 0:02  ·  片段 0:01")
        s.click("保存")
        s.waitFor("the saved clip") { s.model.allSongs.value.single().playEndMs > 0 }
        val song = s.model.allSongs.value.single()
        // Pixel positions do not land on exact milliseconds, so 50 ms either way is accepted.
        assertTrue("${song.playStartMs}", abs(song.playStartMs - 1000) < 50)
        assertTrue("${song.playEndMs}", abs(song.playEndMs - 2000) < 50)

        s.click("晴天")
        s.waitFor("playing") { s.model.playerState.value.currentMediaId != null }
        val state = s.model.playerState.value
        assertEquals(song.playStartMs to song.playEndMs, state.clipStartMs to state.clipEndMs)
        // Playback starts at the clip's start or later, not at 0.
        assertTrue(state.positionMs >= song.playStartMs)
    }
}
