package com.veltetia.player.player

import com.veltetia.player.TestVeltetiaApp
import com.veltetia.player.VeltetiaApp

import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import androidx.media3.common.Player
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.writeWav
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var pc: PlayerController
    private val songs by lazy { (1L..3L).map { song(it) } }

    @Before
    fun connect() {
        SettingsStore.get(app).fadeEnabled = false
        pc = (app as VeltetiaApp).container.playerController
        until { pc.state.value.connected }
        // Robolectric's AudioTrack takes a whole file at once: repeat-one keeps the playing song current.
        pc.setMode(PlaybackMode.SINGLE_LOOP)
    }

    @After
    fun stop() {
        (1L..3L).forEach { PitchStore.set(it, 0) }
    }

    private fun song(id: Long, start: Long = -1, end: Long = -1): SongEntity {
        val f = writeWav(File(app.cacheDir, "s$id.wav"), 3000)
        return SongEntity(id = id, mediaStoreId = id, title = "t$id", displayTitle = "", artist = "a", album = "b",
            duration = 3000, uri = Uri.fromFile(f).toString(), albumId = 0, dateAdded = 0, dataPath = f.path,
            playStartMs = start, playEndMs = end)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the controller, the session and the player's thread exchange their messages without moving the clock. */
    private fun settle() = repeat(20) { idle(); Thread.sleep(5) }

    private fun until(cond: () -> Boolean) {
        repeat(1000) { if (cond()) return; idle(5); Thread.sleep(5) }
        assertTrue("timed out: ${pc.state.value}", cond())
    }

    private fun sessionPlayer(): Player = (app as TestVeltetiaApp).service.get().sessions.single().player
    private fun current() = pc.state.value.currentMediaId
    private fun step(action: () -> Unit): String? { action(); settle(); return current() }

    @Test
    fun playStartsTheChosenSongInTheBoundService() {
        pc.play(songs, 1, 7L)
        until { pc.isPlaying.value }
        assertEquals("2", current())
        assertEquals(7L, pc.state.value.currentPlaylistId)
        assertEquals(3000L, pc.durationMs.value)
        // The app's own MediaController bound the service and playback started it in the foreground.
        assertEquals(ComponentName(app, PlaybackService::class.java), shadowOf(app).nextStartedService?.component)
    }

    @Test
    fun togglePlayPausesAndResumes() {
        pc.play(songs, 0, null)
        until { pc.isPlaying.value }
        pc.togglePlay()
        until { !pc.isPlaying.value }
        assertFalse(sessionPlayer().playWhenReady)
        pc.togglePlay()
        until { pc.isPlaying.value }
    }

    @Test
    fun fadeRampsVolumeInAndOutWhenEnabled() {
        SettingsStore.get(app).fadeEnabled = true
        pc.play(songs, 0, null)
        settle()
        assertTrue(sessionPlayer().volume < 1f)
        until { pc.isPlaying.value && sessionPlayer().volume == 1f }
        pc.togglePlay()
        settle()
        assertTrue("still playing while it fades out", sessionPlayer().playWhenReady)
        // Paused, the volume is back up for a resume from the notification.
        until { !sessionPlayer().playWhenReady && sessionPlayer().volume == 1f }
    }

    @Test
    fun restoreLoadsQueueIndexAndPositionWithoutPlaying() {
        pc.restore(songs, 2, 1200, 5L)
        until { pc.state.value.durationMs > 0 }
        assertEquals("3", current())
        assertEquals(1200L, pc.positionMs.value)
        assertEquals(5L, pc.state.value.currentPlaylistId)
        assertFalse(sessionPlayer().playWhenReady)
        assertEquals(3, sessionPlayer().mediaItemCount)
        // A screen rebuilt while the service holds the queue leaves it.
        pc.restore(songs, 0, 0, null)
        assertEquals("3", step { })
    }

    @Test
    fun seekMovesToTheAbsolutePosition() {
        pc.restore(songs, 0, 0, null)
        until { sessionPlayer().playbackState == Player.STATE_READY }
        pc.seekTo(2000)
        until { pc.positionMs.value == 2000L }
        assertEquals(2000L, sessionPlayer().currentPosition)
    }

    @Test
    fun modesDecideWhatNextAndPreviousPick() {
        pc.restore(songs, 0, 0, null)
        step { pc.setMode(PlaybackMode.SEQUENTIAL) }
        assertEquals("1", step { pc.previous() })
        assertEquals("2", step { pc.next() })
        assertEquals("3", step { pc.next() })
        assertEquals("3", step { pc.next() })

        step { pc.setMode(PlaybackMode.LIST_LOOP) }
        assertEquals("1", step { pc.next() })
        assertEquals("3", step { pc.previous() })

        // Repeat-one loops a song at its end; the buttons still move through the list, without wrapping.
        step { pc.setMode(PlaybackMode.SINGLE_LOOP) }
        assertEquals(Player.REPEAT_MODE_ONE, sessionPlayer().repeatMode)
        assertEquals("3", step { pc.next() })
        assertEquals("2", step { pc.previous() })

        // Shuffle visits every song once before coming back round.
        step { pc.setMode(PlaybackMode.SHUFFLE) }
        val seen = (1..3).map { step { pc.next() } }
        assertEquals(setOf("1", "2", "3"), seen.toSet())
        assertEquals("2", seen.last())
        assertEquals(PlaybackMode.SHUFFLE, pc.state.value.playMode)
    }

    @Test
    fun removeFromQueueDropsTheSong() {
        pc.restore(songs, 0, 0, null)
        pc.removeFromQueue(2)
        settle()
        assertEquals(listOf("1", "3"), (0 until sessionPlayer().mediaItemCount).map { sessionPlayer().getMediaItemAt(it).mediaId })
        assertEquals("3", step { pc.next() })
    }

    @Test
    fun clipBoundsLimitStartAndEnd() {
        val clipped = song(1, start = 1000, end = 2500)
        assertTrue(clipped.isTrimmedPlayback())
        // Within 50 ms of both ends is the whole song: no clip.
        assertFalse(song(1, start = 30, end = 2960).isTrimmedPlayback())

        pc.setMode(PlaybackMode.SEQUENTIAL)
        // Queued without a clip, then the clip saved: it stands at A (Robolectric's audio would play it through at once).
        pc.restore(listOf(song(1)), 0, 0, null)
        until { pc.state.value.currentMediaId == "1" }
        pc.refreshClip(clipped)
        settle()
        assertEquals(1000L, pc.state.value.clipStartMs)
        assertEquals(2500L, pc.state.value.clipEndMs)
        assertEquals(1000L, pc.positionMs.value)
        // Played through, it stops at B, not at the file's end.
        pc.togglePlay()
        until { sessionPlayer().playbackState == Player.STATE_ENDED }
        settle()
        assertEquals(2500L, pc.positionMs.value)
    }

    @Test
    fun pitchAppliesToTheSongItBelongsTo() {
        PitchStore.set(2, -12)
        pc.restore(songs, 0, 0, null)
        pc.setPitch(1, 12)
        settle()
        assertEquals(2f, sessionPlayer().playbackParameters.pitch)
        step { pc.next() }
        assertEquals(0.5f, sessionPlayer().playbackParameters.pitch)
        step { pc.next() }
        assertEquals(1f, sessionPlayer().playbackParameters.pitch)
    }

    @Test
    fun serviceHoldsFocusAndPausesWhenHeadphonesUnplug() {
        val am = app.getSystemService(AudioManager::class.java)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).lastAudioFocusRequest.durationHint)
        pc.play(songs, 0, null)
        until { pc.isPlaying.value }
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        until { !pc.isPlaying.value }
        assertFalse(sessionPlayer().playWhenReady)
    }
}
