package com.veltetia.player.ui.portrait

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.textSecondary
import kotlin.math.roundToInt

// The playlist chip strip: a horizontal row of playlist chips with drag reordering,
// pinned order and a title, built from the playlists it is given.
@Composable
private fun PlaylistChipsRow(
    list: List<PlaylistEntity>,
    selectedId: Long?,
    onSelect: (Long) -> Unit,
    onCreate: () -> Unit,
    onRename: (PlaylistEntity) -> Unit,
    onDelete: (PlaylistEntity) -> Unit,
    onSort: (PlaylistEntity, Int) -> Unit,
    onShare: (PlaylistEntity) -> Unit,
    onSync: (PlaylistEntity) -> Unit,
    onBackup: (PlaylistEntity) -> Unit,
    onReorder: (List<Long>) -> Unit,
    problemCounts: Map<Long, Int> = emptyMap(),
    onAppearance: (PlaylistEntity) -> Unit = {},
    onCheckHealth: (PlaylistEntity) -> Unit = {},
) {
    val listState = rememberLazyListState()
    val draggingId = remember { mutableStateOf<Long?>(null) }
    val dropTarget = remember { mutableStateOf<Long?>(null) }
    val dragOffsetY = remember { mutableStateOf(0f) }
    val orderPreview = remember { mutableStateOf<List<Long>?>(null) }
    val pendingOrder = remember { mutableStateOf<List<Long>?>(null) }

    val committedIds = list.map { it.id }
    // The order shown comes from the live drag preview first, then the order already sent through
    // onReorder, then the order of `list`. This keeps a reordered row from snapping back before
    // the new order arrives.
    val orderedIds = orderPreview.value ?: pendingOrder.value ?: committedIds
    // Ids with no matching playlist in `list` are dropped rather than failing.
    val orderedList = orderedIds.mapNotNull { id -> list.find { it.id == id } }

    // This reruns whenever the committed order changes. It clears the pending order once `list`
    // matches it, or once the counts differ because a playlist was added or removed.
    LaunchedEffect(committedIds) {
        val pending = pendingOrder.value ?: return@LaunchedEffect
        // While a drag is active, the pending order is left alone.
        if (draggingId.value != null) return@LaunchedEffect
        if (pending == committedIds || pending.size != committedIds.size) {
            pendingOrder.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .glassSurface(RoundedCornerShape(16.dp), elevation = 6.dp)
            .padding(vertical = 5.dp),
    ) {
        Text(
            "播放列表",
            fontSize = 11.sp,
            color = textSecondary,
            modifier = Modifier.padding(start = 14.dp, bottom = 2.dp),
        )
        LazyRow(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keying items by id lets animateItem and pointerInput(pl.id) follow a chip as it
            // moves, instead of following its slot.
            items(orderedList, key = { it.id }) { pl ->
                val isDragging = draggingId.value == pl.id
                Box(
                    modifier = Modifier
                        .animateItem()
                        .zIndex(if (isDragging) 1f else 0f)
                        .then(
                            if (isDragging) {
                                // This uses the chip's current layout offset in the row, or 0 when
                                // it is not visible.
                                val off = listState.layoutInfo.visibleItemsInfo
                                    .find { item -> item.key == pl.id }?.offset ?: 0
                                Modifier.offset {
                                    // The chip is shifted horizontally by the accumulated drag
                                    // minus its layout offset.
                                    IntOffset(dragOffsetY.value.roundToInt() - off, 0)
                                }
                            } else {
                                Modifier
                            },
                        ),
                ) {
                    PlaylistChip(
                        playlist = pl,
                        isSelected = selectedId == pl.id,
                        problemCount = problemCounts[pl.id] ?: 0,
                        onClick = { onSelect(pl.id) },
                        onRename = { onRename(pl) },
                        onDelete = { onDelete(pl) },
                        onAppearance = { onAppearance(pl) },
                        onCheckHealth = { onCheckHealth(pl) },
                        onShare = { onShare(pl) },
                        onSyncShare = { onSync(pl) },
                        onBackupExport = { onBackup(pl) },
                        onSort = { order -> onSort(pl, order) },
                        isDragging = isDragging,
                        modifier = Modifier.pointerInput(pl.id) {
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    draggingId.value = pl.id
                                    dropTarget.value = pl.id
                                    dragOffsetY.value = 0f
                                    orderPreview.value = committedIds
                                },
                                onDragEnd = {
                                    draggingId.value = null
                                    val currentList = orderPreview.value
                                    if (currentList != null && currentList != committedIds) {
                                        pendingOrder.value = currentList
                                        onReorder(currentList)
                                    } else if (currentList == committedIds) {
                                        // If the drag ends on the original order, any stale
                                        // pending order is cleared. If there is no preview,
                                        // nothing changes.
                                        pendingOrder.value = null
                                    }
                                    dropTarget.value = null
                                    orderPreview.value = null
                                },
                                onDragCancel = {
                                    draggingId.value = null
                                    dragOffsetY.value = 0f
                                    dropTarget.value = null
                                    pendingOrder.value = null
                                    orderPreview.value = null
                                },
                                onDrag = { change, dragAmount ->
                                    change.consume()
                                    dragOffsetY.value += dragAmount.x
                                    val currentDrag = draggingId.value ?: return@detectDragGesturesAfterLongPress
                                    val dragIndex = orderedIds.indexOf(currentDrag)
                                    if (dragIndex < 0) return@detectDragGesturesAfterLongPress
                                    val target = listState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                                        when (item.key) {
                                            currentDrag -> false
                                            else -> {
                                                // This is the center of the candidate chip in row
                                                // coordinates.
                                                val cx = (item.offset + item.size / 2).toFloat()
                                                val dragCx = (listState.layoutInfo.visibleItemsInfo
                                                    .find { it.key == currentDrag }?.offset
                                                    ?: 0).toFloat() + item.size / 2 + dragOffsetY.value
                                                // The dragged chip's center is estimated as its
                                                // layout offset, plus half the candidate's size,
                                                // plus the accumulated drag. The first other visible
                                                // chip whose span contains that point becomes the
                                                // target.
                                                dragCx in cx - item.size / 2f..cx + item.size / 2f
                                            }
                                        }
                                    }
                                    if (target != null && dropTarget.value != target.key) {
                                        dropTarget.value = target.key as Long
                                        val tid = target.key as Long
                                        val updated = orderedIds.toMutableList().apply {
                                            // indexOf(tid) is evaluated before the removal. For
                                            // [A,B,C,D], dropping A on C gives [B,C,A,D] (after
                                            // the target), and dropping D on B gives [A,D,B,C]
                                            // (before the target).
                                            add(indexOf(tid), removeAt(indexOf(currentDrag)))
                                        }
                                        val shownId = dropTarget.value
                                        if (shownId == target.key) orderPreview.value = updated
                                    }
                                },
                            )
                        },
                    )
                }
            }
            // The create chip uses a fixed String key that cannot collide with the Long ids. It
            // sits outside orderedList, so it always stays last and cannot be dragged.
            item(key = "create_playlist") {
                AddPlaylistChip(onClick = onCreate)
            }
        }
    }
}
