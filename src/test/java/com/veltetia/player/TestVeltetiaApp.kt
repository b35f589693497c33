package com.veltetia.player

import com.veltetia.player.player.connectPlaybackService

/**
 * Robolectric uses this in place of the manifest's VeltetiaApp (its "Test" + name rule). It only
 * lets the app's own bind to PlaybackService connect, which Robolectric does not do by itself.
 */
class TestVeltetiaApp : VeltetiaApp() {
    override fun onCreate() {
        connectPlaybackService(this)
        super.onCreate()
    }
}
