/*
 * Describes one AI capability; its quote may be null and its fields default to an empty list.
 */
package com.veltetia.player.cloud

data class AiCapability(
    val id: String,
    val type: String,
    val group: String?,
    val label: String,
    val version: String,
    val enabled: Boolean,
    val quote: AiCapabilityQuote? = null,
    val fields: List<AiField> = emptyList()
)
