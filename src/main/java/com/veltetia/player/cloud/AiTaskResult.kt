/*
 * Holds a task's output: an optional document and a track list, empty by default.
 */
package com.veltetia.player.cloud

data class AiTaskResult(
    val document: AiDocumentResult? = null,
    val tracks: List<AiTrack> = emptyList()
)
