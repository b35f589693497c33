/*
 * Turns a long press on a song row into a drag that reorders the list. Start copies orderedIds
 * into visualIds as a working order. Each drag step moves the dragged id to the slot of the
 * visible row under the pointer. End clears the shared drag state and, only when the order differs
 * from songIdsInOrder, pins and reports it; cancel just clears.
 */
package com.veltetia.player.ui.library

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.veltetia.player.data.db.SongEntity

class DraggableListPointerHandler(
    private val listState: LazyListState,
    private val song: SongEntity,
    private val orderedIds: List<Long>,
    private val draggingId: MutableState<Long>,
    private val pointerY: MutableState<Float>,
    private val visualIds: MutableState<List<Long>?>,
    private val songIdsInOrder: List<Long>,
    private val onReorder: (List<Long>) -> Unit,
    private val pinnedIds: MutableState<List<Long>?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                val viewportInfo = listState.layoutInfo.visibleItemsInfo
                val itemInfo = viewportInfo.firstOrNull { it.key == song.id }
                if (itemInfo != null) {
                    // If the song's row is not visible, nothing is set, visualIds stays null and
                    // every drag step returns early.
                    draggingId.value = song.id
                    // The press offset is relative to the row, so adding the row's offset gives
                    // list coordinates, as the hover test expects: row at 240, press at 30, Y is
                    // 270.
                    pointerY.value = itemInfo.offset.toFloat() + offset.y
                    visualIds.value = orderedIds.toMutableList()
                }
            },
            onDrag = { change, dragAmount ->
                change.consume()
                pointerY.value += dragAmount.y
                val currentVisual = visualIds.value ?: return@detectDragGesturesAfterLongPress
                // Find the visible item currently under the pointer and move the dragged id to its slot
                val hoverItem = listState.layoutInfo.visibleItemsInfo
                    .firstOrNull { item ->
                        item.key is Long && pointerY.value >= item.offset && pointerY.value <= item.offset + item.size
                    }
                val hoverKey = hoverItem?.key as? Long ?: return@detectDragGesturesAfterLongPress
                if (hoverKey != draggingId.value) {
                    val visual = currentVisual.toMutableList()
                    val fromIdx = visual.indexOf(draggingId.value)
                    val toIdx = visual.indexOf(hoverKey)
                    if (fromIdx >= 0 && toIdx >= 0) {
                        visual.removeAt(fromIdx)
                        // Remove, then insert at the hovered index: [1,2,3,4] with 1 dragged over
                        // 3 gives [2,3,1,4].
                        visual.add(toIdx, draggingId.value)
                        visualIds.value = visual
                    }
                }
            },
            onDragEnd = {
                val finalVisual = visualIds.value
                draggingId.value = 0L
                visualIds.value = null
                if (finalVisual != null && finalVisual != songIdsInOrder) {
                    // pinnedIds receives the final order before onReorder runs.
                    pinnedIds.value = finalVisual
                    onReorder(finalVisual)
                }
            },
            onDragCancel = {
                draggingId.value = 0L
                visualIds.value = null
            }
        )
    }
}
