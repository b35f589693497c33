/*
 * Immutable state holder whose fields all have defaults, so CloudUiState() gives a not-busy, empty
 * state.
 */
package com.veltetia.player.cloud

data class CloudUiState(
    val user: CloudUser? = null,
    val usage: CloudUsage? = null,
    val busy: Boolean = false,
    val message: String = "",
)
