/*
 * Walks LyricsLoader.load through its sources for one song. It tries no lyrics at all, then a .lrc
 * beside the song's dataPath in two encodings. It then checks that an attached lyricsUri takes
 * precedence, and that the sibling file is used again when the attached document cannot be opened.
 */
package com.veltetia.player.ui.nowplaying

import android.app.Application
import android.net.Uri
import com.veltetia.player.data.db.SongEntity
import java.io.File
import java.io.FileNotFoundException
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LyricsLoaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun attachedFileThenSiblingLrcInEitherEncoding() = runBlocking {
        val dir = File(app.cacheDir, "music").apply { mkdirs() }
        // 歌.mp3 is never written; only its path, which names the sibling 歌.lrc, is used.
        val song = SongEntity(mediaStoreId = 1, title = "歌", displayTitle = "歌", artist = "a", album = "b",
            duration = 1000, uri = "", albumId = 0, dateAdded = 0, dataPath = File(dir, "歌.mp3").path)
        assertNull(LyricsLoader.load(app, song))

        // GB18030 bytes, not UTF-8, and the loader still returns the text.
        File(dir, "歌.lrc").writeBytes("[00:01.00]旁边的歌词".toByteArray(Charset.forName("GB18030")))
        assertEquals("[00:01.00]旁边的歌词", LyricsLoader.load(app, song))
        // writeText gives UTF-8; the expected value lacks the leading BOM, so the loader drops it.
        File(dir, "歌.lrc").writeText("\uFEFF[00:01.00]旁边的歌词")
        assertEquals("[00:01.00]旁边的歌词", LyricsLoader.load(app, song))

        val attached = File(app.cacheDir, "chosen.lrc").apply { writeText("[00:02.00]选的歌词") }
        assertEquals("[00:02.00]选的歌词", LyricsLoader.load(app, song.copy(lyricsUri = attached.path)))

        // An attached document that is gone: the sibling file is read instead.
        val gone = Uri.parse("content://com.example.documents/document/42")
        // Every open of this URI throws FileNotFoundException.
        shadowOf(app.contentResolver).registerInputStreamSupplier(gone) { throw FileNotFoundException(gone.toString()) }
        assertEquals("[00:01.00]旁边的歌词", LyricsLoader.load(app, song.copy(lyricsUri = gone.toString())))
    }
}
