package com.veltetia.player.data.media

/**
 * 波形峰值数据：[peaks] 为峰值序列；[durationMs] 为参考时长。
 */
class WaveformData(
    val peaks: FloatArray,
    val durationMs: Long,
)
