/*
 * Hosts the MediaSession around one ExoPlayer for the service's lifetime and requests audio focus
 * itself on create instead of letting the player manage it; onDestroy abandons the focus and frees
 * the player and session.
 */
package com.veltetia.player.player

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

class PlaybackService : MediaSessionService() {

    private var mediaSession: MediaSession? = null

    /** 在 service 生命周期内持有一个 AUDIOFOCUS_GAIN 音频焦点。 */
    private var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequest? = null
    private var focusRetried = false

    override fun onCreate() {
        super.onCreate()
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()
        // 音频焦点由 holdAudioFocus() 用 AUDIOFOCUS_GAIN 手动持有，
        // 这里关闭播放器的自动焦点处理。
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, false)
            .setHandleAudioBecomingNoisy(true)
            .build()
                .apply { volume = 1f }
        mediaSession = MediaSession.Builder(this, player).build()
        holdAudioFocus()
    }

    private fun holdAudioFocus() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val attrs = android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        // The empty change listener means a focus loss or regain does nothing to the player, so
        // playback continues.
        focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(attrs)
            // 只做占位，不对焦点变化做任何处理
            .setOnAudioFocusChangeListener { }
            .build()
        requestFocusOnce()
    }

    /** 申请焦点；未获批时只重试一次。 */
    private fun requestFocusOnce() {
        val am = audioManager ?: return
        val req = focusRequest ?: return
        val granted = am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        // focusRetried stays true for the service's life, so at most one retry is made per
        // instance, and the second request's result is ignored.
        if (!granted && !focusRetried) {
            focusRetried = true
            am.requestAudioFocus(req)
        }
    }

    /**
     * Every controller gets the same session, or null after onDestroy.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // Abandon focus with the same request object that was used to gain it.
        focusRequest?.let { req -> audioManager?.abandonAudioFocusRequest(req) }
        focusRequest = null
        audioManager = null
        // MediaSession.release does not release its player, so the player is released explicitly
        // first.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
