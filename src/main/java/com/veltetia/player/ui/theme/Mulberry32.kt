package com.veltetia.player.ui.theme

/** 32 位 Mulberry32 伪随机数：同一种子产生同一序列，[next] 返回 [0, 1)。 */
class Mulberry32(seed: Int) {
    private var state: Int = seed

    fun next(): Float {
        state += 0x6D2B79F5
        var t = state
        t = (t xor (t ushr 15)) * (t or 1)
        t = t xor (t + ((t xor (t ushr 7)) * (t or 61)))
        return ((t xor (t ushr 14)).toUInt().toDouble() / 4294967296.0).toFloat()
    }
}
