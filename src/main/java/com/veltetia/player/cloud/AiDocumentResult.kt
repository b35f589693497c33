/*
 * Holds a document result; only the draft text and draft version can be reassigned after
 * construction.
 */
package com.veltetia.player.cloud

data class AiDocumentResult(
    val title: String,
    val content: String,
    var draftContent: String,
    var draftVersion: Int
)
