/*
 * Holds one points ledger entry: its change, resulting balance, type, summary and creation time.
 */
package com.veltetia.player.cloud

data class PointsLedgerItem(
    val id: String,
    val change: Int,
    val balance: Int,
    val type: String,
    val summary: String,
    val businessType: String,
    val createdAt: String,
)
