/*
 * Pairs one page of tasks with a cursor string that may be null.
 */
package com.veltetia.player.cloud

data class AiTaskPage(val items: List<AiTask>, val nextCursor: String?)
