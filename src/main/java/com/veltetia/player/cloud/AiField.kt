/*
 * Holds the description of one input field: its id, type, label, required flag, optional limits
 * and choices.
 */
package com.veltetia.player.cloud

data class AiField(
    val id: String,
    val type: String,
    val label: String,
    val required: Boolean,
    val placeholder: String? = null,
    val default: String? = null,
    val maxLength: Int? = null,
    val min: Double? = null,
    val max: Double? = null,
    val options: List<AiFieldOption> = emptyList(),
)
