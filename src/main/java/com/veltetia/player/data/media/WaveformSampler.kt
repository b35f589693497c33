/*
 * Builds a fixed-length peak envelope of an audio file, scaled so the loudest bucket is 1. sample
 * opens the Uri on the IO dispatcher and tries the direct WAV reader first; if the stream cannot
 * be opened or readWav returns null, it falls back to the extractor-and-codec decoder. Both paths
 * fill a FloatArray of BUCKETS maxima, report progress, check their coroutine's job between blocks
 * and finish through normalized.
 */
package com.veltetia.player.data.media

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 波形采样：把整首歌分成 [BUCKETS] 段，每段取 16 位 PCM 的绝对峰值，再按最大峰值归一到 0..1。
 * 16 位 PCM 的 WAV 直接读数据块；其他格式经 MediaExtractor + MediaCodec 解码。
 * 协程取消（如超时）时在下一块数据处停止。
 */
object WaveformSampler {
    private const val BUCKETS = 200

    /** [durationMs] 为解码路径分段用的参考时长（≤0 时取音轨元数据）；[progress] 收到 0..1 的进度。 */
    suspend fun sample(context: Context, uri: String, durationMs: Long, progress: (Float) -> Unit): WaveformData =
        withContext(Dispatchers.IO) {
            val parsed = Uri.parse(uri)
            // use closes the WAV stream before decode opens its own source, and a null from
            // readWav falls through to decode just like a null stream.
            context.contentResolver.openInputStream(parsed)?.use { readWav(it, progress) }
                ?: decode(context, parsed, durationMs, progress)
        }

    /** 非 RIFF/WAVE、非 16 位 PCM 时返回 null。 */
    private fun CoroutineScope.readWav(input: InputStream, progress: (Float) -> Unit): WaveformData? {
        val s = DataInputStream(BufferedInputStream(input))
        val head = ByteArray(12).also(s::readFully)
        if (String(head, 0, 4, Charsets.US_ASCII) != "RIFF" || String(head, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        var channels = 0
        var rate = 0
        var bits = 0
        while (true) {
            val id = String(ByteArray(4).also(s::readFully), Charsets.US_ASCII)
            // Chunk sizes are little-endian unsigned 32-bit values; readInt is big-endian, so the
            // bytes are reversed and then masked so sizes above Int.MAX_VALUE stay positive.
            val size = Integer.reverseBytes(s.readInt()).toLong() and 0xFFFFFFFFL
            if (id != "data") {
                // Chunks are padded to an even length.
                val body = ByteBuffer.wrap(ByteArray((size + (size and 1L)).toInt()).also(s::readFully)).order(ByteOrder.LITTLE_ENDIAN)
                if (id == "fmt ") {
                    // The WAV fmt layout: format tag (1 is integer PCM), channel count, sample
                    // rate, and bits per sample at byte offset 14.
                    if (body.short.toInt() != 1) return null
                    channels = body.short.toInt()
                    rate = body.int
                    bits = body.getShort(14).toInt()
                }
                continue
            }
            // This also rejects a data chunk that comes before any fmt chunk, because the fields
            // are still zero then.
            if (bits != 16 || channels <= 0 || rate <= 0) return null
            // Two bytes per 16-bit sample; e.g. a 1,764,000-byte stereo chunk holds 441,000
            // frames.
            val frames = size / 2 / channels
            val peaks = FloatArray(BUCKETS)
            val buf = ByteArray(64 * 1024)
            var sample = 0L
            while (sample < frames * channels) {
                ensureActive()
                val n = s.read(buf)
                if (n <= 0) break
                val pcm = ByteBuffer.wrap(buf, 0, n - n % 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                while (pcm.hasRemaining()) {
                    // The bucket comes from the frame number, so all channels of one frame share a
                    // bucket: with 441,000 frames, stereo sample 300,000 is frame 150,000, and
                    // 150,000 × 200 / 441,000 = 68.
                    val b = (sample / channels * BUCKETS / frames).toInt().coerceIn(0, BUCKETS - 1)
                    peaks[b] = max(peaks[b], abs(pcm.get().toInt()) / 32768f)
                    sample++
                }
                progress((sample.toFloat() / (frames * channels)).coerceAtMost(1f))
            }
            // Duration in ms from frames and rate: 441,000 frames at 44,100 Hz give 10,000.
            return WaveformData(normalized(peaks), frames * 1000 / rate)
        }
    }

    /**
     * Decodes the first audio track and reads 16-bit PCM back, bucketing each output buffer by its
     * presentation time. Input and output are polled in turn with 10 ms timeouts until the decoder
     * emits its end-of-stream buffer.
     */
    private fun CoroutineScope.decode(context: Context, uri: Uri, durationMs: Long, progress: (Float) -> Unit): WaveformData {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, uri, null)
            val track = (0 until extractor.trackCount)
                .first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true }
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // coerceAtLeast(1) keeps the bucket and progress divisions defined when the given and
            // stored durations are both zero or less.
            val totalMs = (durationMs.takeIf { it > 0 } ?: (format.getLong(MediaFormat.KEY_DURATION) / 1000)).coerceAtLeast(1L)
            val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).also { codec = it }
            c.configure(format, null, null, 0)
            c.start()
            val peaks = FloatArray(BUCKETS)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                ensureActive()
                if (!inputDone) {
                    val i = c.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = extractor.readSampleData(c.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            c.queueInputBuffer(i, 0, n, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val o = c.dequeueOutputBuffer(info, 10_000)
                // Negative results (try again later, format or buffer changes) carry no data and
                // just restart the loop.
                if (o < 0) continue
                // One output buffer is a few tens of ms: it all goes to the bucket of its start time.
                val timeMs = info.presentationTimeUs / 1000
                // E.g. totalMs 200,000 and a buffer at 50,000 ms give bucket 50; timestamps past
                // totalMs clamp into the last bucket.
                val b = (timeMs * BUCKETS / totalMs).toInt().coerceIn(0, BUCKETS - 1)
                val pcm = c.getOutputBuffer(o)!!.order(ByteOrder.nativeOrder()).asShortBuffer()
                while (pcm.hasRemaining()) peaks[b] = max(peaks[b], abs(pcm.get().toInt()) / 32768f)
                c.releaseOutputBuffer(o, false)
                progress((timeMs.toFloat() / totalMs).coerceIn(0f, 1f))
                // The end-of-stream buffer is measured before the loop exits, so its final samples
                // still count.
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
            return WaveformData(normalized(peaks), totalMs)
        } finally {
            // stop is wrapped because it throws when the codec never started, and release must
            // still run for both codec and extractor.
            codec?.let { runCatching { it.stop() }; it.release() }
            extractor.release()
        }
    }

    /**
     * Divides by the largest peak, so peaks 0.5 and 0.25 become 1 and 0.5; an all-silent array is
     * returned unchanged.
     */
    private fun normalized(peaks: FloatArray): FloatArray {
        val top = peaks.maxOrNull() ?: 0f
        return if (top > 0f) FloatArray(peaks.size) { peaks[it] / top } else peaks
    }
}
