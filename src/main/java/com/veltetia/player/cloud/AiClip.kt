/*
 * Holds one AI clip; tags, author, share price and creation time fall back to empty or zero when
 * not given.
 */
package com.veltetia.player.cloud

data class AiClip(
    val id: String,
    val title: String,
    val text: String,
    val source: String,
    val tags: List<String> = emptyList(),
    val authorName: String = "",
    val sharePrice: Int = 0,
    val createdAt: String = ""
)
