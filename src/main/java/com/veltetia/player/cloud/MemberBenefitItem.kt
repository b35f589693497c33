/*
 * Holds one benefit entry with two strings and an optional src.
 */
package com.veltetia.player.cloud

data class MemberBenefitItem(
    val t: String,
    val v: String,
    val src: String?,
)
