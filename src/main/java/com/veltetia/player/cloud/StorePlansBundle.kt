/*
 * Pairs a list of store plans with a purchase mode string.
 */
package com.veltetia.player.cloud

data class StorePlansBundle(
    val plans: List<StorePlan>,
    val purchaseMode: String,
)
