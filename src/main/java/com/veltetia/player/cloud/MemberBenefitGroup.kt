/*
 * Pairs a display label with a list of benefit items.
 */
package com.veltetia.player.cloud

data class MemberBenefitGroup(
    val label: String,
    val items: List<MemberBenefitItem>,
)
