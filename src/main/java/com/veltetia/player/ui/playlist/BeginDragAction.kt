package com.veltetia.player.ui.playlist

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.veltetia.player.data.db.PlaylistEntity

/**
 * Starts a drag with this playlist's id as the start id. The states are shared with the move and
 * end actions, and shownIds is the list passed in at construction.
 */
internal class BeginDragAction(
    private val playlist: PlaylistEntity,
    private val listState: LazyListState,
    private val shownIds: List<Long>,
    private val draggingIdState: MutableState<Long>,
    private val targetIdState: MutableState<Long>,
    private val pointerYState: MutableState<Float>,
    private val visualIdsState: MutableState<List<Long>>,
) : () -> Unit {
    override fun invoke() {
        beginDrag(
            listState = listState,
            shownIds = shownIds,
            draggingIdState = draggingIdState,
            targetIdState = targetIdState,
            pointerYState = pointerYState,
            visualIdsState = visualIdsState,
            startId = playlist.id,
        )
    }
}
