/*
 * Caps waveform sampling of a song at 12 seconds with withTimeoutOrNull. Exceptions from the
 * sampler are wrapped in a Result by runCatching, so they reach callers as failure values.
 */
package com.veltetia.player.ui.clip

import android.content.Context
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.WaveformData
import com.veltetia.player.data.media.WaveformSampler
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun sampleWaveformWithTimeout(
    context: Context,
    song: SongEntity
): Result<WaveformData>? =
    withTimeoutOrNull(12_000L) {
        runCatching {
            // Passes the song's uri and duration; the trailing one-argument callback does nothing,
            // so its values are ignored.
            WaveformSampler.sample(
                context,
                song.uri,
                song.duration,
                { _ -> }
            )
        }
    }
