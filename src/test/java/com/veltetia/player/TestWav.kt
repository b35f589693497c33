package com.veltetia.player

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/** Writes a mono 16-bit PCM WAV of [ms] milliseconds (a sine of [hz]) for tests that need real audio. */
fun writeWav(file: File, ms: Int = 3000, hz: Double = 440.0, rate: Int = 8000): File {
    val samples = rate * ms / 1000
    val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
    buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
        .putShort(2).putShort(16)
    buf.put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) buf.putShort((sin(2 * PI * hz * i / rate) * 8000).toInt().toShort())
    file.parentFile?.mkdirs()
    file.writeBytes(buf.array())
    return file
}
