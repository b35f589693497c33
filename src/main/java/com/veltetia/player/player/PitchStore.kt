/*
 * Keeps an in-memory map from song id to a pitch shift in semitones, published as a StateFlow so
 * collectors see each change; set clamps to ±12 and drops zero entries, so a missing key and 0
 * read the same through semitoneOf.
 */
package com.veltetia.player.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.math.pow

/**
 * 每首歌一份"变调"半音数（按歌曲 id 保存在内存中）。
 *
 * 半音区间 [MIN_SEMITONE, MAX_SEMITONE]（±12 = 一个八度）。
 * 纯函数 pitchFactor 负责 半音→倍速换算，可脱离 Android 单测。
 */
object PitchStore {

    const val MIN_SEMITONE = -12
    const val MAX_SEMITONE = 12

    private val _semitones = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val semitones: StateFlow<Map<Long, Int>> = _semitones.asStateFlow()

    fun semitoneOf(songId: Long): Int = _semitones.value[songId] ?: 0

    /** 设定某首歌的半音。0 等同移除该 key，保持 map 紧凑。 */
    fun set(songId: Long, semitone: Int) {
        val v = semitone.coerceIn(MIN_SEMITONE, MAX_SEMITONE)
        // Builds a new map each time; setting a value equal to the stored one yields an equal map,
        // which StateFlow does not re-emit.
        _semitones.value = if (v == 0) {
            _semitones.value - songId
        } else {
            _semitones.value + (songId to v)
        }
    }

    /** 半音→音频倍速：2^(st/12)；st=12→2.0，st=-12→0.5。越界会被夹到 ±12。 */
    fun pitchFactor(semitone: Int): Float {
        val s = semitone.coerceIn(MIN_SEMITONE, MAX_SEMITONE)
        // E.g. +7 gives 2^(7/12) ≈ 1.498.
        return 2.0.pow(s / 12.0).toFloat()
    }

    /** 列表标签：0→null(不显示)，+2→"♯+2"，-1→"♭−1"。 */
    fun labelOf(semitone: Int): String? = when {
        semitone > 0 -> "♯+$semitone"
        semitone < 0 -> "♭−${-semitone}"
        else -> null
    }

    /** 滑杆当前值显示：+2 / −1 / 原调。 */
    fun valueText(semitone: Int): String = when {
        semitone > 0 -> "+$semitone"
        semitone < 0 -> "−${-semitone}"
        else -> "原调"
    }
}
