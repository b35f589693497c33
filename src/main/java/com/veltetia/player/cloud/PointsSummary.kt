/*
 * Holds a points snapshot: available, reserved and lifetime totals, today's check-in state,
 * rewards, server date and rules text.
 */
package com.veltetia.player.cloud

data class PointsSummary(
    val available: Int,
    val reserved: Int,
    val totalGranted: Int,
    val totalConsumed: Int,
    val todayCheckedIn: Boolean,
    val checkinReward: Int,
    val serverDate: String,
    val registerBonus: Int,
    val checkinRewardConfig: Int,
    val rulesMd: String,
)
