package com.veltetia.player

import com.veltetia.player.player.PlaybackService
import com.veltetia.player.player.connectPlaybackService
import java.lang.reflect.Method
import org.robolectric.TestLifecycleApplication
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric uses this in place of the manifest's VeltetiaApp (its "Test" + name rule). It only
 * lets the app's own bind to PlaybackService connect, which Robolectric does not do by itself, and
 * ends that service after each test (its media session id is process-wide, and the next test's app
 * makes a new one).
 */
class TestVeltetiaApp : VeltetiaApp(), TestLifecycleApplication {
    private lateinit var service: ServiceController<PlaybackService>

    override fun onCreate() {
        service = connectPlaybackService(this)
        super.onCreate()
    }

    override fun beforeTest(method: Method) {}

    override fun prepareTest(test: Any) {}

    override fun afterTest(method: Method) {
        service.destroy()
    }
}
