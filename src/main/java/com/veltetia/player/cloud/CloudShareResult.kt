/*
 * Holds a cloud share's identifiers and links, with defaults for optional fields.
 */
package com.veltetia.player.cloud

data class CloudShareResult(
    val id: String,
    val code: String,
    val url: String,
    val inviteUrl: String = "",
    val totalBytes: Long = 0L,
    val inviteEnabled: Boolean = false
)
