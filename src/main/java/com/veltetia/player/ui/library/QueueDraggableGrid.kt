/*
 * Shows a song queue as a two-column lazy grid, or a centered message when the queue is empty.
 * Each card animates a lift (z-order, scale, shadow) from its hover flag and reports drag start
 * and end, which are recorded in draggedSong. While that song's item is visible, a second copy of
 * its card is drawn over the grid, beside the item. Reordering rebuilds the whole list and hands
 * it to onQueueOrderChange, and the grid keeps drawing whatever queue it is given next.
 */
package com.veltetia.player.ui.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridItemInfo
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.veltetia.player.data.db.SongEntity

// Two-column song grid whose cards can be lifted and dragged after a long press.
@Composable
fun DraggableGrid(
    queue: List<SongEntity>,
    currentSongId: Long,
    isPlaying: Boolean,
    snapShuffleVersion: Int,
    emptyText: String,
    albumCoverModel: AlbumCoverModelCache,
    onOpenSong: (SongEntity) -> Unit,
    onPlaySong: (SongEntity) -> Unit,
    modifier: Modifier = Modifier,
    onQueueOrderChange: ((List<SongEntity>) -> Unit)? = null,
    nowPlayingToken: Int = 0,
    contentPadding: PaddingValues = PaddingValues(top = 10.dp, bottom = 114.dp),
    listState: androidx.compose.foundation.lazy.grid.LazyGridState = androidx.compose.foundation.lazy.grid.rememberLazyGridState(),
    onItemClick: ((SongEntity) -> Unit)? = null,
    onDragStarted: (SongEntity) -> Unit = {},
    onDragEnded: () -> Unit = {},
) {
    // The empty case returns before draggedSong is remembered. Any drag state is therefore dropped
    // while the queue is empty, and it starts again as null once items return.
    if (queue.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(VeltetiaBackground)
                .testTag("grid.empty"),
            contentAlignment = Alignment.Center,
        ) {
            Text(emptyText, color = VeltetiaOnSurfaceVariant)
        }
        return
    }
    // This is shared by every item's drag callbacks and by the overlay below it, and null means no
    // drag is in progress. Only one song can be recorded at a time, so a later drag start replaces
    // the earlier one.
    var draggedSong by remember { mutableStateOf<SongEntity?>(null) }
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val localDensity = LocalDensity.current
        val density = localDensity
        // The usable width is the measured width minus the left and right padding and 18dp, halved
        // and truncated. For example, 360dp wide at density 1 with no side padding gives (360 -
        // 18) / 2 = 171px. Padding is read as left-to-right whatever the real layout direction is.
        val cellWidthPx: Int = with(localDensity) {
            (maxWidth - contentPadding.calculateLeftPadding(LayoutDirection.Ltr) - contentPadding.calculateRightPadding(LayoutDirection.Ltr) - 18.dp).roundToPx().coerceAtLeast(1) / 2
        }
        LazyVerticalGrid(
            modifier = modifier.fillMaxSize().background(VeltetiaBackground).testTag("grid.list"),
            state = listState,
            columns = GridCells.Fixed(2),
            contentPadding = contentPadding,
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keying by song id keeps each card's menu and hover state, and its animateItem move,
            // attached to the song rather than its slot. Ids must be unique within the queue,
            // because lazy grid keys must be unique.
            items(queue, key = { it.id }) { song ->
                var openMenu by remember(song.id) { mutableStateOf(false) }
                var hovered by remember(song.id) { mutableStateOf(false) }
                // This runs from 0 to 1 over 140ms when hovered turns on, and back again when it
                // turns off.
                val liftProgress by androidx.compose.animation.core.animateFloatAsState(
                    targetValue = if (hovered) 1f else 0f,
                    animationSpec = androidx.compose.animation.core.tween(
                        durationMillis = 140,
                        easing = androidx.compose.animation.core.FastOutSlowInEasing,
                    ),
                    label = "gridItemHover",
                )
                // The favorite, add-to-playlist and detail actions all call onOpenSong. A tap
                // calls onPlaySong, and moveInQueue is only passed when onQueueOrderChange is set.
                SongGridCard(
                    song = song,
                    selected = song.id == currentSongId,
                    playing = isPlaying && song.id == currentSongId,
                    albumCoverModel = albumCoverModel,
                    nowPlayingToken = nowPlayingToken,
                    onTap = { onPlaySong(song) },
                    onMenu = { openMenu = true },
                    onDragStarted = { dragged ->
                        draggedSong = dragged
                        onDragStarted(dragged)
                    },
                    onDragEnded = {
                        draggedSong = null
                        onDragEnded()
                    },
                    onHoverChanged = { isHovered -> hovered = isHovered },
                    moreExpanded = openMenu,
                    onMoreDismiss = { openMenu = false },
                    onOpenDetail = { onOpenSong(song) },
                    onPlay = { onPlaySong(song) },
                    onFavorite = { onOpenSong(song) },
                    onAddToPlaylist = { onOpenSong(song) },
                    onSongDetail = { onOpenSong(song) },
                    // A move hands the caller the whole queue in its new order.
                    moveInQueue = onQueueOrderChange?.let { change ->
                        { from: Int, to: Int -> change(queue.toMutableList().apply { add(to, removeAt(from)) }) }
                    },
                    queueSize = queue.size,
                    modifier = Modifier
                        .animateItem()
                        .zIndex(liftProgress)
                        .graphicsLayer {
                        // At a progress of 0.5, the card scales to 1.035 and casts an 18 × 0.5 =
                        // 9px shadow. Because zIndex uses the same value, a lifting card is drawn
                        // above its neighbours, which stay at 0.
                        this.scaleX = 1f + 0.07f * liftProgress
                        this.scaleY = 1f + 0.07f * liftProgress
                        this.shadowElevation = 18f * liftProgress
                    },
                    cellWidth = cellWidthPx,
                    gridState = listState,
                    density = density,
                )
            }
        }
        // Copying into a local lets the null check below smart-cast. The item's info is only found
        // while it is in visibleItemsInfo, so once it scrolls out of view the overlay disappears
        // even though the drag is still recorded.
        val lifted = draggedSong
        val liftedInfo: LazyGridItemInfo? = lifted?.let { dragged ->
            listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == dragged.id }
        }
        if (lifted != null && liftedInfo != null) {
            // Every callback here is empty, moveInQueue is null and queueSize is 0. The copy is
            // only drawn and does not route any action back to the queue.
            SongGridCard(
                song = lifted,
                selected = lifted.id == currentSongId,
                playing = isPlaying && lifted.id == currentSongId,
                albumCoverModel = albumCoverModel,
                nowPlayingToken = nowPlayingToken,
                onTap = {},
                onMenu = {},
                onDragStarted = {},
                onDragEnded = {},
                onHoverChanged = {},
                moreExpanded = false,
                onMoreDismiss = {},
                onOpenDetail = {},
                onPlay = {},
                onFavorite = {},
                onAddToPlaylist = {},
                onSongDetail = {},
                moveInQueue = null,
                queueSize = 0,
                modifier = Modifier
                    // Lifted copy sits one cell height above the dragged item, or below it when there is no room above.
                    .offset {
                        // The offsets are in pixels, taken from the grid's layout info. For
                        // example, an item at y = 40 with height 200 and an 8px gap gives above =
                        // 40 - 200 - 8 = -168, which is negative, so y = 40 + 200 + 8 = 248.
                        val gap = 8.dp.roundToPx()
                        val above = liftedInfo.offset.y - liftedInfo.size.height - gap
                        val y = if (above < 0) liftedInfo.offset.y + liftedInfo.size.height + gap else above
                        IntOffset(liftedInfo.offset.x, y)
                    }
                    .zIndex(1f)
                    .graphicsLayer {
                        // These are fixed at the values a fully lifted grid card reaches, so the
                        // copy matches a hovered card at the end of its animation.
                        this.scaleX = 1.07f
                        this.scaleY = 1.07f
                        this.shadowElevation = 18f
                    },
                cellWidth = cellWidthPx,
                gridState = listState,
                density = density,
            )
        }
    }
}
