/*
 * Renders a single cell of a lazy grid that lists folder entries before songs, and lets a song be
 * reordered by long-press dragging. Drag state is held in MutableState objects passed in by the
 * caller. onDragStart sets the dragged id, the pointer origin and the start index. onDrag moves
 * the drop index as the pointer passes over visible items. onDragEnd sends the new order through
 * onReorder, and both end and cancel reset the state to the -1 and zero sentinels. The dragged
 * song's cell shows a numbered drop slot instead of its card.
 */
package com.veltetia.player.ui.library

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderInfo
import com.veltetia.player.ui.components.BatchMenuSpec

/**
 * One cell of the draggable grid. Folder entries come first; the remaining indices map to
 * songs in [orderedIds] order. The song being dragged is replaced by a drop slot.
 */
@Composable
private fun LazyGridItemScope.DraggableGridItem(
    index: Int,
    folders: List<GridEntry.FolderEntry>,
    gridLayout: Boolean,
    onFolderClick: (FolderInfo) -> Unit,
    orderedIds: List<Long>,
    songEntries: Map<Long, GridEntry.SongEntry>,
    currentSongId: String?,
    reorderEnabled: Boolean,
    gridState: LazyGridState,
    songs: List<SongEntity>,
    onReorder: (List<SongEntity>) -> Unit,
    draggingId: MutableState<Long>,
    dragOffset: MutableState<Offset>,
    dropIndex: MutableState<Int>,
    dragOrigin: MutableState<Offset>,
    selectedIds: Set<Long>,
    longPressSelects: Boolean,
    onToggleSelection: (SongEntity) -> Unit,
    selectionMode: Boolean,
    isPlaying: Boolean,
    onSongClick: (SongEntity) -> Unit,
    onPlayNext: (SongEntity) -> Unit,
    onAddToQueue: (SongEntity) -> Unit,
    onAddToPlaylist: (SongEntity) -> Unit,
    onGoToArtist: (SongEntity) -> Unit,
    onGoToAlbum: (SongEntity) -> Unit,
    onShowDetails: (SongEntity) -> Unit,
    onShare: (SongEntity) -> Unit,
    onDelete: (SongEntity) -> Unit,
    batchMenuSpec: BatchMenuSpec,
    highlightColor: Int?,
    onEditTags: (SongEntity) -> Unit,
    onSetRingtone: (SongEntity) -> Unit,
    onHide: (SongEntity) -> Unit,
    searchQuery: String?,
) {
    // Indices below folders.size are folders; the rest are offset into orderedIds, so with 3
    // folders index 5 reads orderedIds[2].
    if (index >= folders.size) {
        // If orderedIds has an id with no entry in songEntries, the cell returns early and draws
        // nothing.
        val song = songEntries[orderedIds[index - folders.size]]?.song ?: return
        // currentSongId is a String, so the Long id is converted before comparing; a null
        // currentSongId never matches.
        val isCurrent = song.id.toString() == currentSongId
        // draggingId holds -1L when no drag is active, which is the value the end and cancel
        // handlers write back.
        val isDragged = song.id == draggingId.value
        // When reordering is off, no drag handler is attached and a long press is left to the
        // card.
        val modifier = if (reorderEnabled) {
            // Long-press drag: tracks the pointer over the visible items and reorders on release.
            Modifier.pointerInput(song.id, orderedIds, songs) {
                // Keyed on song.id, orderedIds and songs so the gesture handler restarts when this
                // cell shows a different song or the order it reads changes. The item offset is
                // added to the local touch point so the pointer
                // can be hit-tested in the grid's coordinates. If the item isn't visible, the
                // local point is used as is. A pointer over a gap or a key not in orderedIds
                // leaves dropIndex at its last valid value.
                detectDragGesturesAfterLongPress(
                    onDragStart = { start ->
                        draggingId.value = song.id
                        dragOffset.value = Offset.Zero
                        dragOrigin.value = gridState.layoutInfo.visibleItemsInfo
                            .firstOrNull { it.key == song.id }
                            ?.let { Offset(it.offset.x.toFloat(), it.offset.y.toFloat()) + start }
                            ?: start
                        dropIndex.value = orderedIds.indexOf(song.id)
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        dragOffset.value += dragAmount
                        val pointer = dragOrigin.value + dragOffset.value
                        val target = gridState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                            pointer.x >= item.offset.x && pointer.x < item.offset.x + item.size.width &&
                                pointer.y >= item.offset.y && pointer.y < item.offset.y + item.size.height
                        }
                        val targetIndex = (target?.key as? Long)?.let { orderedIds.indexOf(it) } ?: -1
                        if (targetIndex >= 0) dropIndex.value = targetIndex
                    },
                    onDragEnd = {
                        val from = orderedIds.indexOf(song.id)
                        val to = dropIndex.value
                        if (from >= 0 && to >= 0 && from != to) {
                            // Removing first and then inserting puts the dragged id exactly at
                            // index to. For example, [a,b,c,d] with from 0 and to 2 becomes
                            // [b,c,d] and then [b,c,a,d].
                            val ids = orderedIds.toMutableList().apply { add(to, removeAt(from)) }
                            // Ids are mapped back to songs in the new order, and any id with no
                            // matching song in songs is dropped rather than failing.
                            onReorder(ids.mapNotNull { id -> songs.firstOrNull { it.id == id } })
                        }
                        draggingId.value = -1L
                        dragOffset.value = Offset.Zero
                        dropIndex.value = -1
                    },
                    onDragCancel = {
                        draggingId.value = -1L
                        dragOffset.value = Offset.Zero
                        dropIndex.value = -1
                    },
                )
            }
        } else {
            // A plain Modifier keeps the Box layout the same whether or not dragging is enabled.
            Modifier
        }
        Box(modifier) {
            // Only the cell whose song matches draggingId switches to the slot, so the dragged
            // song disappears from its card position while dropIndex tracks the target.
            if (isDragged) {
                // The slot label is the 1-based song position, without the folders; with 2
                // folders, index 4 shows 3. Its height is 140.dp in grid layout and 78.dp
                // otherwise.
                ReorderDropSlot(
                    index - folders.size + 1,
                    Modifier.fillMaxWidth().height(if (gridLayout) 140.dp else 78.dp),
                    gridLayout,
                )
            } else {
                // Selection is looked up by song id, so it survives reordering.
                val selected = song.id in selectedIds
                // With longPressSelects on, a long press toggles this song's selection; otherwise
                // null is passed and no long-press action is given.
                val onLongPress: (() -> Unit)? = if (longPressSelects) {
                    { onToggleSelection(song) }
                } else {
                    null
                }
                // In selection mode the first click lambda toggles selection instead of playing,
                // while the second lambda always calls onSongClick. The highlight flag passed is
                // true only when the song is selected and selection mode is on.
                SongCard(
                    song,
                    isCurrent,
                    isPlaying,
                    gridLayout,
                    { if (selectionMode) onToggleSelection(song) else onSongClick(song) },
                    { onSongClick(song) },
                    { onPlayNext(song) },
                    { onAddToQueue(song) },
                    { onAddToPlaylist(song) },
                    { onGoToArtist(song) },
                    { onGoToAlbum(song) },
                    { onShowDetails(song) },
                    { onShare(song) },
                    { onDelete(song) },
                    selectionMode,
                    selected,
                    onLongPress,
                    batchMenuSpec,
                    selected && selectionMode,
                    highlightColor,
                    { onEditTags(song) },
                    { onSetRingtone(song) },
                    { onHide(song) },
                    searchQuery,
                )
            }
        }
    } else {
        // Folder cells need no drag handling; a click passes the folder's info to onFolderClick.
        FolderCard(folders[index].info, gridLayout, { onFolderClick(folders[index].info) })
    }
}
