/*
 * Holds purchase details for one plan, including url, qr and mode strings.
 */
package com.veltetia.player.cloud

data class PlanPurchaseInfo(
    val id: String,
    val name: String,
    val url: String,
    val qr: String,
    val mode: String,
)
