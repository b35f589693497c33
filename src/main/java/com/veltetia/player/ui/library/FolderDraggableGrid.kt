/*
 * Shows folder tiles first and then song cards in a fixed-column lazy grid, and lets the user
 * reorder the songs by dragging. A remembered list of song ids sets the order of the displayed
 * songs, and it is reset whenever the caller's song ids change. While a drag is in progress, only
 * the dragged card moves, shifted by the accumulated pointer offset. On release, the drop slot is
 * found from the grid's visible layout, and the new id order is stored locally and passed to
 * onReorder. Taps, double taps and long presses are forwarded to the caller, and a long press also
 * opens a batch menu.
 */
package com.veltetia.player.ui.library

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.components.BatchMenuSpec

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DraggableGrid(
    entries: List<GridEntry>,
    columnCount: Int,
    onFolderClick: (GridEntry.FolderEntry) -> Unit,
    onSongClick: (SongEntity) -> Unit,
    onReorder: (List<Long>) -> Unit,
    batchMenuSpec: BatchMenuSpec,
    currentIndex: Int?,
    onSongLongClick: (SongEntity) -> Unit = {},
    onSongDoubleClick: (SongEntity) -> Unit = {},
    onDragStarted: (SongEntity) -> Unit = {},
    onDragFinished: (SongEntity) -> Unit = {},
    gridState: LazyGridState = rememberLazyGridState(),
    modifier: Modifier = Modifier,
) {
    // -1L means no card is being dragged; only the card whose song id equals this value applies
    // dragOffset.
    var draggingId by remember { mutableStateOf(-1L) }
    // Total pointer movement since the drag started, in pixels, measured from the card's laid-out
    // position.
    var dragOffset by remember { mutableStateOf(Offset.Zero) }

    // This list is rebuilt on every recomposition, so the check below compares the two lists by
    // content, not by identity.
    val entryIds = entries.filterIsInstance<GridEntry.SongEntry>().map { it.song.id }
    // Holds the displayed song order. After a drop it can differ from entries until the caller
    // passes entries whose song ids differ from the last ones seen.
    var songOrder by remember { mutableStateOf(entryIds) }
    var lastEntryIds by remember { mutableStateOf(entryIds) }
    // Take the caller's order again once the entries change
    if (lastEntryIds != entryIds) {
        // If the caller answers onReorder by passing entries in the new order, this reset makes no
        // visible change, because songOrder already matches.
        lastEntryIds = entryIds
        songOrder = entryIds
    }

    val ids = songOrder

    LazyVerticalGrid(
        columns = GridCells.Fixed(columnCount),
        state = gridState,
        modifier = modifier,
    ) {
        // Folders are never part of songOrder, so song positions are always offset by
        // folders.size.
        val folders = entries.filterIsInstance<GridEntry.FolderEntry>()
        // If two entries share a song id, associateBy keeps only the last one.
        val songEntries = entries.filterIsInstance<GridEntry.SongEntry>().associateBy { it.song.id }

        // Folders come first, then the songs in their current order
        items(
            count = folders.size + ids.size,
            key = { index ->
                if (index < folders.size) {
                    folders[index].key
                } else {
                    // If no song entry exists for an id, the raw id is used as the key instead.
                    songEntries[ids[index - folders.size]]?.key ?: ids[index - folders.size]
                }
            },
        ) { index ->
            if (index < folders.size) {
                val folder = folders[index]
                FolderGridItem(
                    folder = folder,
                    onClick = { onFolderClick(folder) },
                )
            } else {
                // An id with no matching entry renders an empty slot.
                songEntries[ids[index - folders.size]]?.let { entry ->
                    val song = entry.song
                    val isDragging = draggingId == song.id
                    // The menu flag is remembered per grid item, so each song card opens its own
                    // menu.
                    var showMenu by remember { mutableStateOf(false) }

                    Box {
                        // The highlight compares the song's position in the current displayed
                        // order with currentIndex, so a local reorder can move the highlight to a
                        // different song. A null currentIndex never matches any card.
                        GridCard(
                            title = song.title,
                            subtitle = song.artist,
                            coverPath = song.coverPath,
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(1f)
                                .graphicsLayer {
                                    // Cards that are not being dragged stay in place during the
                                    // drag; the order only changes when the drag ends.
                                    if (isDragging) {
                                        translationX = dragOffset.x
                                        translationY = dragOffset.y
                                    }
                                }
                                .pointerInput(song.id, folders.size) {
                                    // Keyed on the song id and the folder count, so a reused slot
                                    // showing another song, or a changed folder count, restarts
                                    // gesture detection with fresh captures.
                                    detectDragGestures(
                                        onDragStart = {
                                            draggingId = song.id
                                            dragOffset = Offset.Zero
                                            onDragStarted(song)
                                        },
                                        onDrag = { change, amount ->
                                            change.consume()
                                            dragOffset += amount
                                        },
                                        onDragEnd = {
                                            val visible = gridState.layoutInfo.visibleItemsInfo
                                            val from = songOrder.indexOf(song.id)
                                            val dragged = visible.firstOrNull { it.key == entry.key }
                                            // Drop onto the item under the dragged card's center
                                            val center = dragged?.let {
                                                // This point is in the grid's viewport coordinates.
                                                // For example, an item at (0,200) with size 100x100,
                                                // dragged by (150,-10), has its center at (200,240).
                                                // The target is then the visible item that contains
                                                // that point. A center that lands in a gap or
                                                // off-screen gives -1. A center over a folder gives
                                                // a negative value, and neither passes the check
                                                // below.
                                                Offset(
                                                    it.offset.x + it.size.width / 2f,
                                                    it.offset.y + it.size.height / 2f,
                                                ) + dragOffset
                                            }
                                            val target = center?.let { c ->
                                                visible.firstOrNull { info ->
                                                    c.x >= info.offset.x &&
                                                        c.x < info.offset.x + info.size.width &&
                                                        c.y >= info.offset.y &&
                                                        c.y < info.offset.y + info.size.height
                                                }
                                            }
                                            val to = target?.let { it.index - folders.size } ?: -1
                                            if (from >= 0 && to in songOrder.indices && to != from) {
                                                // Removing first and then inserting puts the dragged
                                                // song into the target's position. For example,
                                                // moving index 1 to index 3 turns [a,b,c,d,e] into
                                                // [a,c,d,b,e].
                                                songOrder = songOrder.toMutableList().apply { add(to, removeAt(from)) }
                                                // Receives the complete song-id order, without any
                                                // folders.
                                                onReorder(songOrder)
                                            }
                                            onDragFinished(song)
                                            draggingId = -1L
                                            dragOffset = Offset.Zero
                                        },
                                        onDragCancel = {
                                            onDragFinished(song)
                                            draggingId = -1L
                                            dragOffset = Offset.Zero
                                        },
                                    )
                                }
                                .combinedClickable(
                                    onClick = { onSongClick(song) },
                                    onDoubleClick = { onSongDoubleClick(song) },
                                    onLongClick = {
                                        onSongLongClick(song)
                                        showMenu = true
                                    },
                                ),
                            isCurrent = index - folders.size == currentIndex,
                            accentColor = MaterialTheme.colorScheme.primary,
                        )

                        // Every card receives the same batchMenuSpec; the card's song is not
                        // passed to the menu here.
                        SongBatchMenu(
                            expanded = showMenu,
                            onDismiss = { showMenu = false },
                            spec = batchMenuSpec,
                        )
                    }
                }
            }
        }
    }
}
