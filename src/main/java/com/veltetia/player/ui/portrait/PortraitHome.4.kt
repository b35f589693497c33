package com.veltetia.player.ui.portrait

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.veltetia.player.data.db.PlaylistEntity

// This file holds one section of the PortraitHome file's top-level functions. It covers the
// playlist chip row: its drag-to-reorder handling, its item builder, and the sort label.
// Members used here but declared in other sections of the file:
//   private fun setDragId(state: MutableState<Long?>, value: Long?)
//   private fun setOverId(state: MutableState<Long?>, value: Long?)
//   private fun setOrder(state: MutableState<List<Long>?>, value: List<Long>?)
//   private fun setSavedOrder(state: MutableState<List<Long>?>, value: List<Long>)
//   the content of a single playlist chip item: playlistChipItem
// Also called by name only: PlaylistChip

private fun getDragId(state: MutableState<Long?>): Long? = state.value

private fun getOverId(state: MutableState<Long?>): Long? = state.value

private fun getDragPosition(state: MutableState<Float>): Float = state.value

private fun setDragPosition(state: MutableState<Float>, value: Float) {
    state.value = value
}

private fun getOrder(state: MutableState<List<Long>?>): List<Long>? = state.value

private fun getSavedOrder(state: MutableState<List<Long>?>): List<Long>? = state.value

private fun isMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Starts dragging the chip whose list key is playlistId, if it is currently visible.
private fun beginDrag(
    listState: LazyListState,
    playlistIds: List<Long>,
    dragIdState: MutableState<Long?>,
    overIdState: MutableState<Long?>,
    dragPositionState: MutableState<Float>,
    orderState: MutableState<List<Long>?>,
    playlistId: Long
) {
    // A chip that is not laid out starts no drag, so later moveDrag calls return early.
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == playlistId } ?: return
    setDragId(dragIdState, playlistId)
    setOverId(overIdState, null)
    // The position starts at the chip's centre, measured from the row's viewport start, and then
    // moves by each delta.
    setDragPosition(dragPositionState, info.offset + info.size / 2f)
    // Reordering works on a copy of the current ids, so nothing is reported until the drag ends.
    setOrder(orderState, playlistIds)
}

// Advances the drag position and moves the dragged id in front of the chip under it.
private fun moveDrag(
    listState: LazyListState,
    dragIdState: MutableState<Long?>,
    dragPositionState: MutableState<Float>,
    orderState: MutableState<List<Long>?>,
    overIdState: MutableState<Long?>,
    delta: Float
) {
    val draggedId = getDragId(dragIdState) ?: return
    setDragPosition(dragPositionState, getDragPosition(dragPositionState) + delta)
    val target = listState.layoutInfo.visibleItemsInfo.firstOrNull {
        // Only playlist chips carry Long keys, so the unkeyed fixed chips at either end are never
        // targets.
        it.key is Long &&
            getDragPosition(dragPositionState) >= it.offset &&
            getDragPosition(dragPositionState) <= it.offset + it.size
    } ?: return
    val targetId = target.key as? Long ?: return
    if (targetId == draggedId) return
    val order = getOrder(orderState)?.toMutableList() ?: return
    val from = order.indexOf(draggedId)
    val to = order.indexOf(targetId)
    // Ids missing from the snapshot leave both the order and the over id unchanged.
    if (from >= 0 && to >= 0) {
        order.removeAt(from)
        // Removing the dragged id first shifts later ids left by one, so a forward move inserts at
        // to - 1 to land just before the target. Example: [A, B, C, D], dragging A (0) over C (2)
        // gives [B, A, C, D]. Dragging D (3) over B (1) gives [A, D, B, C].
        order.add(if (from < to) to - 1 else to, draggedId)
        setOverId(overIdState, targetId)
        setOrder(orderState, order)
    }
}

// Clears the drag state and reports the new order if it differs from the original one.
private fun endDrag(
    playlistIds: List<Long>,
    onPlaylistReorder: (List<Long>) -> Unit,
    orderState: MutableState<List<Long>?>,
    dragIdState: MutableState<Long?>,
    overIdState: MutableState<Long?>,
    savedOrderState: MutableState<List<Long>?>
) {
    // Read before clearing, because setOrder(null) below drops the only copy.
    val order = getOrder(orderState)
    setDragId(dragIdState, null)
    setOverId(overIdState, null)
    setOrder(orderState, null)
    // A drag that ends in the starting order reports nothing. Ending with no drag active also
    // reports nothing.
    if (order != null && order != playlistIds) {
        setSavedOrder(savedOrderState, order)
        onPlaylistReorder(order)
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.playlistChipsRowItems(
    userPlaylists: List<PlaylistEntity>,
    currentPlaylistId: Long?,
    onSelectPlaylist: (Long?) -> Unit,
    playlistSongCounts: Map<Long, Int>,
    playlistRowListState: LazyListState,
    playlistIds: List<Long>,
    displayedPlaylistIds: List<Long>,
    onPlaylistReorder: (List<Long>) -> Unit,
    dragIdState: MutableState<Long?>,
    overIdState: MutableState<Long?>,
    dragPositionState: MutableState<Float>,
    orderState: MutableState<List<Long>?>,
    savedOrderState: MutableState<List<Long>?>,
    onPlaylistLongTap: (PlaylistEntity) -> Unit,
    onAddToPlaylist: (PlaylistEntity) -> Unit,
    onViewPlaylist: (PlaylistEntity) -> Unit,
    onCopyPlaylist: (PlaylistEntity) -> Unit,
    onClearPlaylist: (PlaylistEntity) -> Unit,
    onArrangePlaylist: (PlaylistEntity) -> Unit,
    onDeletePlaylist: (PlaylistEntity) -> Unit,
    onRenamePlaylist: (PlaylistEntity, String) -> Unit,
    onCreatePlaylist: () -> Unit
) {
    item {
        PlaylistChip(
            "全部歌曲",
            currentPlaylistId == null,
            { onSelectPlaylist(null) }
        )
    }
    // Keying by playlist id makes each visible item's key equal the id that beginDrag and moveDrag
    // look up.
    items(
        userPlaylists,
        key = { it.id }
    ) { playlist ->
        playlistChipItem(
            playlist,
            currentPlaylistId,
            playlistSongCounts,
            onSelectPlaylist,
            playlistRowListState,
            playlistIds,
            displayedPlaylistIds,
            onPlaylistReorder,
            dragIdState,
            overIdState,
            dragPositionState,
            orderState,
            savedOrderState,
            onPlaylistLongTap,
            onAddToPlaylist,
            onViewPlaylist,
            onCopyPlaylist,
            onClearPlaylist,
            onArrangePlaylist,
            onDeletePlaylist,
            onRenamePlaylist
        )
    }
    item {
        PlaylistChip(
            "新建",
            false,
            onCreatePlaylist,
            isNew = true
        )
    }
}

private fun portraitSortLabel(type: Int, current: Int): String {
    val base = when (type) {
        1 -> "按歌名"
        2 -> "按歌手"
        3 -> "按时长"
        4 -> "按添加时间"
        else -> "手动排序"
    }
    // Only the active sort type gets the check mark prefix.
    return if (type == current) "✓ $base" else base
}
