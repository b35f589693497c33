/*
 * Describes one purchasable plan; quota, points, badge, external link and original price may be
 * null.
 */
package com.veltetia.player.cloud

data class StorePlan(
    val id: String,
    val name: String,
    val description: String,
    val durationDays: Int,
    val quotaMb: Long?,
    val points: Int?,
    val priceFen: Int,
    val badge: String?,
    val sortOrder: Int,
    val externalUrl: String?,
    val hasExternalQr: Boolean,
    val originalPriceFen: Int?,
)
