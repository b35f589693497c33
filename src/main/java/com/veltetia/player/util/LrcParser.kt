package com.veltetia.player.util

/** 一行歌词：[timeMs] 为该行开始的毫秒位置。 */
data class LrcLine(val timeMs: Long, val text: String)

/**
 * LRC 歌词解析：每行可带一个或多个时间标签 `[mm:ss]`、`[mm:ss.xx]`、`[mm:ss.xxx]`，
 * 同一行文字按每个标签各出一行；没有时间标签的行（含 `[ar:...]` 等信息标签）与坏标签忽略。
 */
object LrcParser {
    private val TAG = Regex("""\[(\d+):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    /** 按时间升序返回各行；时间相同保持原文顺序。 */
    fun parse(content: String): List<LrcLine> {
        val lines = mutableListOf<LrcLine>()
        for (raw in content.lineSequence()) {
            val line = raw.trim()
            var pos = 0
            val times = mutableListOf<Long>()
            // Only tags at the start of the line (one after another) are time tags.
            while (true) {
                val m = TAG.matchAt(line, pos) ?: break
                val (min, sec, frac) = m.destructured
                // "5" is 500 ms, "50" is 500 ms, "500" is 500 ms.
                val fracMs = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').toLong()
                times += min.toLong() * 60_000 + sec.toLong() * 1000 + fracMs
                pos = m.range.last + 1
            }
            val text = line.substring(pos).trim()
            times.forEach { lines += LrcLine(it, text) }
        }
        return lines.sortedBy { it.timeMs }
    }

    /** 当前应高亮的行：开始时间不晚于 [positionMs] 的最后一行；尚未到第一行或无歌词时为 -1。 */
    fun activeLineIndex(lines: List<LrcLine>, positionMs: Long): Int =
        lines.indexOfLast { it.timeMs <= positionMs }
}
