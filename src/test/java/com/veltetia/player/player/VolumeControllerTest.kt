package com.veltetia.player.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// TODO(lead): go through AppContainer(context).volumeController once AppContainer compiles.
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class VolumeControllerTest {
    @Test
    fun setsAndReadsTheMusicStream() {
        val vc = VolumeController(RuntimeEnvironment.getApplication())
        assertTrue(vc.getMaxVolume() > 5)
        vc.setVolume(5)
        assertEquals(5, vc.getCurrentVolume())
        vc.setVolume(vc.getMaxVolume() + 3)
        assertEquals(vc.getMaxVolume(), vc.getCurrentVolume())
    }
}
