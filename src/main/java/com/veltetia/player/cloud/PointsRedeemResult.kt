/*
 * Holds the two counts a redeem returns: points granted and points available.
 */
package com.veltetia.player.cloud

data class PointsRedeemResult(val granted: Int, val available: Int)
