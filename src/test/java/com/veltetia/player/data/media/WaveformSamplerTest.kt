package com.veltetia.player.data.media

import android.app.Application
import android.net.Uri
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.clip.sampleWaveformWithTimeout
import com.veltetia.player.writeWav
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class WaveformSamplerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun song(f: File) = SongEntity(mediaStoreId = 1, title = "t", displayTitle = "t", artist = "a", album = "b",
        duration = 2000, uri = Uri.fromFile(f).toString(), albumId = 0, dateAdded = 0, dataPath = f.path)

    @Test
    fun peaksFollowTheLoudPartOfTheFile() = runBlocking {
        // A 2 s WAV whose first second is silence.
        val f = writeWav(File(app.cacheDir, "half.wav"), 2000)
        val bytes = f.readBytes().also { it.fill(0, 44, 44 + (it.size - 44) / 2) }
        f.writeBytes(bytes)
        val wave = sampleWaveformWithTimeout(app, song(f))!!.getOrThrow()
        assertEquals(2000L, wave.durationMs)
        val half = wave.peaks.size / 2
        assertTrue(wave.peaks.take(half).all { it == 0f })
        assertTrue(wave.peaks.drop(half).all { it > 0.9f })

        // A file that is no audio comes back as a failure, not a crash.
        val junk = File(app.cacheDir, "junk.mp3").apply { writeText("not audio at all") }
        assertTrue(sampleWaveformWithTimeout(app, song(junk))!!.isFailure)
    }
}
