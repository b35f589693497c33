package com.veltetia.player.ui.clip

import android.net.Uri
import android.os.Looper
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.resetSingletons
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.writeWav
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The clip editor's save (savePlaybackClip) on the app's own view model and player. */
@RunWith(RobolectricTestRunner::class)
class ClipPlaybackTest {
    private val app = RuntimeEnvironment.getApplication() as VeltetiaApp

    private fun until(cond: () -> Boolean) {
        repeat(1000) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); Thread.sleep(5) }
        assertTrue(cond())
    }

    @After fun drop() = resetSingletons()

    @Test
    fun savedClipStartsPlaybackAtItsStart() {
        SettingsStore.get(app).fadeEnabled = false
        val f = writeWav(File(app.cacheDir, "clip.wav"), 3000)
        val id = runBlocking {
            app.container.songRepository.upsertExternal(SongEntity(mediaStoreId = 0, title = "c", displayTitle = "c",
                artist = "a", album = "b", duration = 3000, uri = Uri.fromFile(f).toString(), albumId = 0, dateAdded = 0, dataPath = f.path))
        }
        val vm = AppViewModel(app)
        vm.savePlaybackClip(id, 1000, 2000, 3000)
        until { vm.allSongs.value.any { it.id == id && it.playStartMs == 1000L } }
        vm.playSongs(vm.allSongs.value.filter { it.id == id }, 0)
        until { vm.player.isPlaying.value }
        val state = vm.playerState.value
        assertEquals(1000L, state.positionMs)
        assertEquals(1000L to 2000L, state.clipStartMs to state.clipEndMs)
    }
}
