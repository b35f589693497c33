/*
 * Holds one selectable value, its label and an optional point price.
 */
package com.veltetia.player.cloud

data class AiFieldOption(
    val value: String,
    val label: String,
    val pricePoints: Int? = null,
)
