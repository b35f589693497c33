/*
 * Reads and sets the music stream volume through AudioManager, in integer steps from 0 up to
 * getMaxVolume, whose value depends on the device.
 */
package com.veltetia.player.player

import android.content.Context
import android.media.AudioManager

/** 媒体音量（STREAM_MUSIC）的读取与设置。 */
class VolumeController(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun getMaxVolume(): Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    fun getCurrentVolume(): Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    /** 不弹系统音量条；越界值由系统夹到 [0, max]。 */
    fun setVolume(value: Int) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)
    }
}
