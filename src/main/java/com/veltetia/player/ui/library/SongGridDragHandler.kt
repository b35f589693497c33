/*
 * Reorders songs in a lazy grid by long-press drag, sharing its state with the caller through
 * MutableState holders. At drag start it records the dragged id in draggingId, the pointer in grid
 * layout coordinates, and a working copy of orderedIds in visualIds. Each drag step moves the
 * pointer, and when the pointer is over another song item, the dragged id moves to that item's
 * slot in visualIds. On release, an order that differs from songIdsInOrder is stored in pinnedIds
 * and passed to onReorder. Cancelling only clears the drag state.
 */
package com.veltetia.player.ui.library

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.veltetia.player.data.db.SongEntity

// draggingId uses 0L to mean "nothing is being dragged".
internal class SongGridDragHandler(
    private val gridState: LazyGridState,
    private val song: SongEntity,
    private val orderedIds: List<Long>,
    private val draggingId: MutableState<Long>,
    private val pointer: MutableState<Offset>,
    private val visualIds: MutableState<List<Long>?>,
    private val songIdsInOrder: List<Long>,
    private val onReorder: (List<Long>) -> Unit,
    private val pinnedIds: MutableState<List<Long>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Long-press drag: tracks the pointer over the visible items and reorders on release.
        // The drag starts only after a long press; if this song's item is not visible, no drag
        // state is set up.
        detectDragGesturesAfterLongPress(
            onDragStart = { offsetInItem ->
                val item = gridState.layoutInfo.visibleItemsInfo
                    .firstOrNull { it.key == song.id } ?: return@detectDragGesturesAfterLongPress
                draggingId.value = song.id
                pointer.value = Offset(
                    item.offset.x + offsetInItem.x,
                    item.offset.y + offsetInItem.y,
                )
                visualIds.value = orderedIds.toMutableList()
            },
            onDragEnd = {
                val final = visualIds.value
                draggingId.value = 0L
                visualIds.value = null
                if (final != null && final != songIdsInOrder) {
                    // pinnedIds is set before onReorder runs, and both receive the same list.
                    pinnedIds.value = final
                    onReorder(final)
                }
            },
            onDragCancel = {
                draggingId.value = 0L
                visualIds.value = null
            },
            onDrag = { change, dragAmount ->
                change.consume()
                val prev = pointer.value
                pointer.value = prev.copy(x = prev.x + dragAmount.x, y = prev.y + dragAmount.y)
                val ids = visualIds.value ?: return@detectDragGesturesAfterLongPress
                val ptr = pointer.value
                val target = gridState.layoutInfo.visibleItemsInfo
                    .firstOrNull { item ->
                        if (item.key !is Long) return@firstOrNull false
                        // The pointer began as the item offset plus the touch offset, so it shares
                        // item.offset's coordinate space. The edges are inclusive, so a point on a
                        // shared border matches whichever item comes first in visibleItemsInfo.
                        ptr.x >= item.offset.x && ptr.x <= item.offset.x + item.size.width &&
                            ptr.y >= item.offset.y && ptr.y <= item.offset.y + item.size.height
                    }?.key as? Long ?: return@detectDragGesturesAfterLongPress
                if (target != draggingId.value) {
                    val mutable = ids.toMutableList()
                    // Example: with ids [5, 8, 3], dragging 5 onto 3 gives from 0 and to 2.
                    // Removing 5 gives [8, 3], and inserting at 2 gives [8, 3, 5].
                    val from = mutable.indexOf(draggingId.value)
                    val to = mutable.indexOf(target)
                    // If either id is missing from the working list, this drag step leaves the
                    // order unchanged.
                    if (from >= 0 && to >= 0) {
                        mutable.removeAt(from)
                        mutable.add(to, draggingId.value)
                        visualIds.value = mutable
                    }
                }
            },
        )
    }
}
