package com.veltetia.player.ui.playlist

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Forwards each pointer y position to moveDrag, along with the drag states this action was built
 * with.
 */
internal class MoveDragAction(
    private val listState: LazyListState,
    private val draggingIdState: MutableState<Long>,
    private val pointerYState: MutableState<Float>,
    private val visualIdsState: MutableState<List<Long>>,
    private val targetIdState: MutableState<Long>,
) : (Float) -> Unit {
    override fun invoke(y: Float) {
        moveDrag(
            listState = listState,
            draggingIdState = draggingIdState,
            pointerYState = pointerYState,
            visualIdsState = visualIdsState,
            targetIdState = targetIdState,
            y = y,
        )
    }
}
