package com.veltetia.player.player

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Robolectric creates no service on bindService and answers it with a null binder, which media3's
 * MediaController cannot take. This creates PlaybackService and hands its binder to every later bind,
 * so the app's own PlayerController connects as on a device. Call it before PlayerController is built.
 */
fun connectPlaybackService(app: Application): ServiceController<PlaybackService> {
    val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
    val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, PlaybackService::class.java), service.get().onBind(intent))
    return service
}
