package com.veltetia.player

import com.veltetia.player.player.PlaybackService
import com.veltetia.player.player.connectPlaybackService
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric uses this in place of the manifest's VeltetiaApp (its "Test" + name rule). It starts each test with
 * fresh process singletons and lets the app's own bind to PlaybackService connect, which Robolectric does not do by itself.
 */
class TestVeltetiaApp : VeltetiaApp() {
    lateinit var service: ServiceController<PlaybackService>
        private set

    override fun onCreate() {
        // Each test is a new process: no database or settings left from the test before.
        resetSingletons()
        service = connectPlaybackService(this)
        super.onCreate()
    }

    /** Robolectric ends each test's application here; its media session goes too, so the next test can make one. */
    override fun onTerminate() {
        service.destroy()
        super.onTerminate()
    }
}
