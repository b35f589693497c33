/*
 * Immutable record of one device session, with creation and last-seen times and a current flag.
 */
package com.veltetia.player.cloud

data class DeviceSession(
    val id: String,
    val deviceName: String,
    val platform: String,
    val ip: String,
    val createdAt: Long,
    val lastSeenAt: Long,
    val current: Boolean,
)
