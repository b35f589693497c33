/*
 * Holds a parsed feature-gate result: allowed flag, levels, reason and optional promo.
 */
package com.veltetia.player.cloud

data class FeatureAccess(
    val level: String,
    val baseLevel: String?,
    val requiredLevel: String?,
    val allowed: Boolean,
    val reason: String,
    val promo: FeaturePromo?,
)
