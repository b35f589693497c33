package com.veltetia.player.player

import com.veltetia.player.VeltetiaApp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VolumeControllerTest {
    @Test
    fun setsAndReadsTheMusicStream() {
        val vc = (RuntimeEnvironment.getApplication() as VeltetiaApp).container.volumeController
        assertTrue(vc.getMaxVolume() > 5)
        vc.setVolume(5)
        assertEquals(5, vc.getCurrentVolume())
        vc.setVolume(vc.getMaxVolume() + 3)
        assertEquals(vc.getMaxVolume(), vc.getCurrentVolume())
    }
}
