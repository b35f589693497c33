/*
 * Tracks one phase's item and byte progress.
 */
package com.veltetia.player.cloud

data class TransferProgress(
    val phase: String,
    val completed: Int,
    val total: Int,
    val bytesDone: Long,
    val bytesTotal: Long,
) {
    val percent: Int
        get() = when {
            bytesTotal > 0 -> ((bytesDone * 100) / bytesTotal).toInt().coerceIn(0, 100)
            total > 0 -> ((completed * 100) / total).coerceIn(0, 100)
            else -> 0
        }
}
