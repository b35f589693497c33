/*
 * Holds a capability quote: points, a unit string and an expected track count.
 */
package com.veltetia.player.cloud

data class AiCapabilityQuote(
    val points: Int,
    val unit: String,
    val expectedTracks: Int
)
