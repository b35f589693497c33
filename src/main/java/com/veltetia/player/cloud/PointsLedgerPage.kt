/*
 * Pairs one page of ledger items with a nullable cursor string for the next page.
 */
package com.veltetia.player.cloud

data class PointsLedgerPage(
    val items: List<PointsLedgerItem>,
    val nextCursor: String?,
)
