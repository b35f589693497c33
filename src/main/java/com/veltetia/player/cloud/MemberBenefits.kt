/*
 * Groups benefit text with separate free and member benefit groups.
 */
package com.veltetia.player.cloud

data class MemberBenefits(
    val title: String,
    val subtitle: String,
    val free: MemberBenefitGroup,
    val member: MemberBenefitGroup,
    val note: String,
)
