package com.veltetia.player.util

/** 毫秒 → "m:ss"（如 83_000 → "1:23"）；负数按 0 显示。 */
fun formatDuration(ms: Long): String {
    val totalSec = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(totalSec / 60, totalSec % 60)
}
