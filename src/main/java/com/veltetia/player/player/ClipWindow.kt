/*
 * Turns a stored clip start/end, where -1 means unbounded, into a window inside the file's
 * duration: both ends are clamped into [0, total], and the pair counts as trimmed only if it is
 * long enough and not within slack of the whole song; every untrimmed case is reported as [0,
 * total].
 */
package com.veltetia.player.player

/**
 * 裁剪窗口：把"用户意图(可能存 -1 无界/哨兵)"与"真实可播放边界"统一成一个有效值。
 *
 * 哨兵约定适配层：playStartMs / playEndMs 可为 -1（表示尚无上/下界）。
 * 全函数，对一切输入返回合法边界，绝不抛异常。零 Android 依赖，可单测。
 */
data class ClipWindow(
    val startMs: Long,
    val endMs: Long,
    val isTrimmed: Boolean,
) {
    /** 有效窗口长度，毫秒；start>=end 时为 0。 */
    val lengthMs: Long get() = (endMs - startMs).coerceAtLeast(0L)

    companion object {
        private const val MIN_ACTIVE_MS = 1000L // 短于该长度的片段视为"未裁剪"
        private const val SLACK_MS = 50L // 距两端容差内视为整首

        fun from(rawStart: Long, rawEnd: Long, fileDurationMs: Long): ClipWindow {
            val total = fileDurationMs.coerceAtLeast(0L)
            val start = if (rawStart < 0L) 0L else rawStart.coerceAtMost(total)
            val end = if (rawEnd < 0L) total else rawEnd.coerceAtMost(total)

            // Both the file and the span must reach 1000 ms, and a reversed pair fails here: start
            // 60000, end 30000 gives a negative span.
            val active = total >= MIN_ACTIVE_MS && end - start >= MIN_ACTIVE_MS
            // E.g. total 200000, start 30, end 199980 is within 50 ms at both ends, so it plays as
            // the whole song.
            val atWholeSong = start <= SLACK_MS && total - end <= SLACK_MS
            val trimmed = active && !atWholeSong

            return if (trimmed) {
                ClipWindow(start, end, true)
            } else {
                // 未裁剪：整首窗口 [0, total]；时长未知(0)时回退到给定 end 语义。
                val wholeEnd = if (total > 0L) total else end.coerceAtLeast(0L)
                ClipWindow(0L, wholeEnd, false)
            }
        }
    }
}
