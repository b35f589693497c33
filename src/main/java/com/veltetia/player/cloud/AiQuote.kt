package com.veltetia.player.cloud

/**
 * Every field must be supplied, and expiresAt is held as an unparsed String.
 */
data class AiQuote(
    val quoteId: String,
    val capabilityId: String,
    val capabilityVersion: String,
    val inputFingerprint: String,
    val points: Int,
    val unit: String,
    val expectedTracks: Int,
    val expiresAt: String,
)
