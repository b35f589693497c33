package com.veltetia.player.ui.library

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderInfo
import com.veltetia.player.ui.components.BatchMenuSpec

@Composable
private fun DraggableGrid(
    entries: List<GridEntry>,
    currentMediaId: String?,
    dragEnabled: Boolean,
    columns: Int,
    portrait: Boolean,
    onFolderOpen: (FolderInfo) -> Unit,
    onSongPlay: (SongEntity) -> Unit,
    onAddToPlaylist: (SongEntity) -> Unit,
    onRename: (SongEntity) -> Unit,
    onRemove: (SongEntity) -> Unit,
    onDelete: (SongEntity) -> Unit,
    onClipSong: (SongEntity) -> Unit,
    onShareSong: (SongEntity) -> Unit,
    onBackupSong: (SongEntity) -> Unit,
    onSyncLocalSong: (SongEntity) -> Unit,
    onReorder: (List<Long>) -> Unit,
    onDoubleClickBlank: (Offset) -> Unit,
    allowReorder: Boolean = true,
    modifier: Modifier = Modifier,
    selection: Set<Long> = emptySet(),
    selectionMode: Boolean = false,
    batch: BatchMenuSpec? = null,
    audioSeparatePoints: Int? = null,
    onToggleSelection: (SongEntity) -> Unit = { Unit },
    onCheckHealth: (SongEntity) -> Unit = { Unit },
    onVocalRemoval: (SongEntity) -> Unit = { Unit },
    onEnterSelection: (SongEntity) -> Unit = { Unit },
    canLongPressSelect: Boolean = true,
    playlistName: String? = null,
) {
    val state = rememberLazyGridState()
    val density = LocalDensity.current
    // 0L means no card is being dragged, and the overlay below is drawn only for a nonzero id.
    val draggingId = remember { mutableStateOf(0L) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val pendingOrder = remember { mutableStateOf<List<Long>?>(null) }
    val pinnedIds = remember { mutableStateOf<List<Long>?>(null) }
    val songEntries = entries.filterIsInstance<GridEntry.SongEntry>()
    val songIds = songEntries.map { it.song.id }
    // An order still waiting to be saved wins over a pinned order, and both win over the order
    // that came in with entries.
    val displayIds = pendingOrder.value ?: pinnedIds.value ?: songIds
    // Runs whenever the incoming song ids change. The pinned order is dropped only when no drag is
    // active and either the incoming ids already match it or the song count has changed.
    LaunchedEffect(songIds) {
        val pinned = pinnedIds.value
        if (pinned != null && draggingId.value == 0L &&
            (pinned == songIds || pinned.size != songIds.size)
        ) {
            pinnedIds.value = null
        }
    }
    // Cards show reorder handles only when dragging is enabled and this list allows reordering.
    val reorderActive = dragEnabled && allowReorder
    // 拖拽开关打开时，监听网格空白处的双击
    val pointerMod = if (dragEnabled) {
        Modifier.pointerInput(Unit) {
            detectTapGestures(onDoubleTap = { offset -> onDoubleClickBlank(offset) })
        }
    } else Modifier

    Box(modifier = modifier.then(pointerMod), contentAlignment = Alignment.TopStart) {
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        state = state,
        contentPadding = PaddingValues(
            start = if (portrait) 12.dp else 10.dp, top = 10.dp,
            end = if (portrait) 44.dp else 10.dp, bottom = 10.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(if (portrait) 12.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(if (portrait) 12.dp else 8.dp),
    ) {
        // The item lambdas read this one captured list, so every card in a pass uses the same
        // order.
        val ids = displayIds
        // Entries marked fullRow span every column, and all other entries take one cell.
        items(items = entries, key = { it.key }, span = { e -> GridItemSpan(if (e.fullRow) columns else 1) }) { entry ->
            when (entry) {
                is GridEntry.FolderEntry -> FolderCard(entry.folder, portrait) { onFolderOpen(entry.folder) }
                is GridEntry.SongEntry -> {
                    val song = entry.song
                    val order = ids.indexOf(song.id)
                    // Each song's sortOrder is counted down from the top of the display order, so
                    // with 3 ids the first gets 3 and the last gets 1. A song missing from ids
                    // keeps its stored sortOrder.
                    val live = song.copy(sortOrder = if (order >= 0) (ids.size - order).toLong() else song.sortOrder)
                    SongCard(
                        live, song.id.toString() == currentMediaId, reorderActive, portrait,
                        onPlay = { onSongPlay(live) },
                        onAddPlaylist = { onAddToPlaylist(live) },
                        onRename = { onRename(live) },
                        onRemove = { onRemove(live) },
                        onDelete = { onDelete(live) },
                        onClipSong = { onClipSong(live) },
                        onShareSong = { onShareSong(live) },
                        onBackupSong = { onBackupSong(live) },
                        onSyncLocalSong = { onSyncLocalSong(live) },
                        batchTargets = batch,
                        audioSeparatePoints = audioSeparatePoints,
                        onToggleSelection = { onToggleSelection(live) },
                        onCheckHealth = { onCheckHealth(live) },
                        onVocalRemoval = { onVocalRemoval(live) },
                        onEnterSelection = { onEnterSelection(live) },
                        selectionMode = selectionMode,
                        inSelection = live.id in selection,
                        canLongPressSelect = canLongPressSelect,
                        playlistName = playlistName,
                    )
                }
            }
        }
    }
    // 拖动中的歌曲卡片绘制在网格之上
    if (draggingId.value != 0L) {
        val song = songEntries.firstOrNull { it.song.id == draggingId.value }?.song
        // The overlay needs the dragged item's on-screen layout. If that item is scrolled out of
        // view, info is null and nothing is drawn.
        val info = state.layoutInfo.visibleItemsInfo.firstOrNull { it.key == draggingId.value }
        if (song != null && info != null) {
            val w = with(density) { info.size.width.toDp() }
            Box(
                modifier = Modifier
                    .offset { IntOffset(info.offset.x, info.offset.y) }
                    .width(w)
                    .height(if (portrait) 140.dp else 78.dp)
                    .graphicsLayer { scaleX = 1.04f; scaleY = 1.04f; shadowElevation = 24f },
            ) {
                // All handlers are empty, so the floating copy cannot play or open menus while it
                // follows the drag.
                SongCard(song, true, dragEnabled, portrait, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
    }
    }
}
