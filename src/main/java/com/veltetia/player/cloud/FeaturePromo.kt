/*
 * Holds promotion data and checks its time window.
 */
package com.veltetia.player.cloud

data class FeaturePromo(
    val status: String,
    val active: Boolean,
    val startAt: Long,
    val endAt: Long,
    val level: String,
    val label: String,
    val note: String,
) {
    fun isActiveNow(): Boolean {
        val now = System.currentTimeMillis() / 1000
        // The window includes startAt and excludes endAt, in seconds, so equal bounds are never
        // active.
        return now >= startAt && now < endAt
    }
}
