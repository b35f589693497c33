package com.veltetia.player.ui.playlist

import androidx.compose.runtime.MutableState

/**
 * Finishes the drag through endDrag. Of the drag actions, only this one receives baseIds,
 * onReorder and the pinned ids state.
 */
internal class EndDragAction(
    private val baseIds: List<Long>,
    private val onReorder: (List<Long>) -> Unit,
    private val visualIdsState: MutableState<List<Long>>,
    private val draggingIdState: MutableState<Long>,
    private val targetIdState: MutableState<Long>,
    private val pinnedIdsState: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        endDrag(
            baseIds = baseIds,
            onReorder = onReorder,
            visualIdsState = visualIdsState,
            draggingIdState = draggingIdState,
            targetIdState = targetIdState,
            pinnedIdsState = pinnedIdsState,
        )
    }
}
