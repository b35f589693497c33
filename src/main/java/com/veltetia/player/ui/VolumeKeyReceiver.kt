/*
 * Receiver that asks the view model to re-read the system volume for broadcasts naming the music
 * stream.
 */
package com.veltetia.player.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

class VolumeKeyReceiver(private val vm: AppViewModel) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // 只关心 STREAM_MUSIC（媒体音量）；未带流类型时也刷新一下做兜底
        val streamType = intent?.getIntExtra(
            "android.media.EXTRA_VOLUME_STREAM_TYPE", -1,
        ) ?: -1
        // A null intent also maps to -1 and refreshes; other stream types are ignored.
        if (streamType == AudioManager.STREAM_MUSIC || streamType == -1) {
            vm.refreshVolumeFromSystem()
        }
    }
}
