/*
 * Carries three integer point counts and a server date string for a check-in.
 */
package com.veltetia.player.cloud

data class PointsCheckinResult(
    val granted: Int,
    val reward: Int,
    val available: Int,
    val serverDate: String,
)
