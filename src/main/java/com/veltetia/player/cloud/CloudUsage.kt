/*
 * Immutable value for quota, used amount and file count; only quotaExpiresAt may be null.
 */
package com.veltetia.player.cloud

data class CloudUsage(
    val quotaBytes: Long,
    val usedBytes: Long,
    val fileCount: Int,
    val quotaExpiresAt: Long?,
)
