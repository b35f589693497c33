/*
 * Shows a playlist strip in a horizontal lazy row, with long-press menus and drag-to-reorder. The
 * strip holds an all-songs chip, one chip per playlist and a dashed new-playlist chip.
 * PlaylistChipsRow owns five pieces of remembered state: the dragged id, the chip under the drag,
 * the drag position, a live preview order and a pending order. It passes all five to
 * playlistChipsRowItems, which wires each playlist chip's handle to beginDrag, moveDrag and
 * endDrag. A drag starts in beginDrag, which seeds the preview order; moveDrag then moves the
 * dragged id through it, and endDrag clears it and, if the order changed, keeps it as pending and
 * calls onReorder until `playlists` catches up.
 */
package com.veltetia.player.ui.portrait

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.ui.theme.DangerColor
import com.veltetia.player.ui.theme.GlowBlue
import com.veltetia.player.ui.theme.PrimaryGradientBrush
import com.veltetia.player.ui.theme.RowGlassBrush
import com.veltetia.player.ui.theme.RowHoverBorderColor
import com.veltetia.player.ui.theme.RowHoverGlowColor
import com.veltetia.player.ui.theme.RowSelectedBorderColor
import com.veltetia.player.ui.theme.RowSelectedGlowColor
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.listRowSurface
import com.veltetia.player.ui.theme.parsePlaylistBg
import com.veltetia.player.ui.theme.textColor
import com.veltetia.player.ui.theme.textSecondary

// The playlist chip strip: a horizontal row of playlist chips with drag reordering,
// pinned order and a title, built from the playlists it is given.
@Composable
fun PlaylistChipsRow(
    playlists: List<PlaylistEntity>,
    selectedId: Long?,
    onSelect: (Long?) -> Unit,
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
    // Passed to the item code so the drag functions can read each visible chip's offset and size
    // from the row's layout info.
    val listState = rememberLazyListState()
    // Id of the chip being dragged, or null when no drag is running; the chip with this id is
    // drawn faded.
    val draggingId = remember { mutableStateOf<Long?>(null) }
    // Id of the chip the dragged one last moved in front of, used to give that chip the
    // drop-target look.
    val dropTarget = remember { mutableStateOf<Long?>(null) }
    // Horizontal position of the dragged chip's centre in the row's layout coordinates, advanced
    // by each drag delta.
    val dragPosition = remember { mutableStateOf(0f) }
    // Order shown while dragging: set by beginDrag, rewritten by moveDrag and cleared by endDrag.
    val orderPreview = remember { mutableStateOf<List<Long>?>(null) }
    // Order last reported through onReorder, shown until a matching `playlists` arrives.
    val pendingOrder = remember { mutableStateOf<List<Long>?>(null) }

    // A new list on every recomposition, but effect keys are compared by equality, so the effect
    // below reruns only when the ids or their order change.
    val committedIds = playlists.map { it.id }
    // The order shown comes from the live drag preview first, then the order already sent through
    // onReorder, then the order of `playlists`. This keeps a reordered row from snapping back before
    // the new order arrives.
    val orderedIds = orderPreview.value ?: pendingOrder.value ?: committedIds
    // Ids with no matching playlist in `playlists` are dropped rather than failing.
    val orderedList = orderedIds.mapNotNull { id -> playlists.find { it.id == id } }

    // This reruns whenever the committed order changes. It clears the pending order once `playlists`
    // matches it, or once the counts differ because a playlist was added or removed.
    LaunchedEffect(committedIds) {
        // Nothing to reconcile when no order is pending.
        val pending = pendingOrder.value ?: return@LaunchedEffect
        // During a drag the pending order is left as it is; the preview order takes precedence for
        // display anyway.
        if (draggingId.value != null) return@LaunchedEffect
        // Example: pending [3, 1, 2] with committed [3, 1, 2] clears it, and committed [1, 2]
        // after a deletion clears it too because the sizes differ; committed [1, 2, 3] keeps it
        // shown.
        if (pending == committedIds || pending.size != committedIds.size) {
            pendingOrder.value = null
        }
    }

    // Glass panel holding the caption above the scrolling chip row.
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
        // The row is 40dp tall, leaving room around the 34dp chips.
        LazyRow(
            state = listState,
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp),
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Emits the all-songs chip, one keyed chip per playlist in the displayed order, then
            // the new-playlist chip. The committed ids are used for the changed-order check on
            // drop, and the displayed ids seed a new drag.
            playlistChipsRowItems(
                orderedList, selectedId, onSelect, problemCounts, listState, committedIds, orderedIds,
                onReorder, draggingId, dropTarget, dragPosition, orderPreview, pendingOrder,
                onRename, onDelete, onAppearance, onCheckHealth, onShare, onSync, onBackup, onSort, onCreate,
            )
        }
    }
}

/**
 * These setters and getters only write or read the given state's value; the name tells which role
 * that state plays.
 */
private fun setDragId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setOverId(state: MutableState<Long?>, value: Long?) {
    state.value = value
}

private fun setOrder(state: MutableState<List<Long>?>, value: List<Long>?) {
    state.value = value
}

private fun setSavedOrder(state: MutableState<List<Long>?>, value: List<Long>) {
    state.value = value
}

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
    // If the chip has scrolled out of view, no drag starts: later moveDrag calls return at once
    // because no dragged id is set, and endDrag only clears state.
    val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == playlistId } ?: return
    setDragId(dragIdState, playlistId)
    setOverId(overIdState, null)
    // The drag starts at the chip's centre. Example: a chip at offset 100 with size 80 starts at
    // 140.
    setDragPosition(dragPositionState, info.offset + info.size / 2f)
    // Seeded from the displayed order, which may already be a pending order, so a second drag
    // before `playlists` updates builds on what is on screen.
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
    // Deltas are ignored when no drag was started.
    val draggedId = getDragId(dragIdState) ?: return
    // Example: position 140 with delta 35 gives 175, and the visible chip whose span contains 175
    // becomes the target.
    setDragPosition(dragPositionState, getDragPosition(dragPositionState) + delta)
    // Only items keyed by a playlist id qualify, so the unkeyed all-songs and new chips are never
    // targets. A position between chips or past the row changes nothing.
    val target = listState.layoutInfo.visibleItemsInfo.firstOrNull {
        it.key is Long &&
            getDragPosition(dragPositionState) >= it.offset &&
            getDragPosition(dragPositionState) <= it.offset + it.size
    } ?: return
    val targetId = target.key as? Long ?: return
    // Over its own chip nothing moves, and the drop-target highlight stays on the last chip
    // passed.
    if (targetId == draggedId) return
    // Works on a copy, so the state receives a new list and the row recomposes.
    val order = getOrder(orderState)?.toMutableList() ?: return
    val from = order.indexOf(draggedId)
    val to = order.indexOf(targetId)
    // Both ids must be in the preview; if either is missing, the order is left unchanged.
    if (from >= 0 && to >= 0) {
        order.removeAt(from)
        // Removing the dragged id first shifts later ids left by one, so a forward move inserts at
        // to - 1 to land just before the target. Example: [A, B, C, D], dragging A (0) over C (2)
        // gives [B, A, C, D]. Dragging D (3) over B (1) gives [A, D, B, C]. Over the last chip it
        // goes last: A over D gives [B, C, D, A].
        order.add(if (from < to && to < order.size) to - 1 else to, draggedId)
        // The target and preview are updated only when the order actually moved.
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
    // Read before clearing, since the preview is reset below.
    val order = getOrder(orderState)
    setDragId(dragIdState, null)
    setOverId(overIdState, null)
    // With the preview cleared, display falls back to the pending order or the committed order.
    setOrder(orderState, null)
    // Nothing is reported for a chip dropped back in its starting place or a drag that never
    // started. Pending is set before the callback, so the new order stays on screen until
    // `playlists` reflects it.
    if (order != null && order != playlistIds) {
        setSavedOrder(savedOrderState, order)
        onPlaylistReorder(order)
    }
}

/**
 * Takes every piece of drag state explicitly and captures it in each chip's callbacks.
 * PlaylistChipsRow passes the long parameter list positionally, so argument order matters.
 */
private fun LazyListScope.playlistChipsRowItems(
    userPlaylists: List<PlaylistEntity>,
    currentPlaylistId: Long?,
    onSelectPlaylist: (Long?) -> Unit,
    problemCounts: Map<Long, Int>,
    playlistRowListState: LazyListState,
    playlistIds: List<Long>,
    displayedPlaylistIds: List<Long>,
    onPlaylistReorder: (List<Long>) -> Unit,
    dragIdState: MutableState<Long?>,
    overIdState: MutableState<Long?>,
    dragPositionState: MutableState<Float>,
    orderState: MutableState<List<Long>?>,
    savedOrderState: MutableState<List<Long>?>,
    onRename: (PlaylistEntity) -> Unit,
    onDelete: (PlaylistEntity) -> Unit,
    onAppearance: (PlaylistEntity) -> Unit,
    onCheckHealth: (PlaylistEntity) -> Unit,
    onShare: (PlaylistEntity) -> Unit,
    onSync: (PlaylistEntity) -> Unit,
    onBackup: (PlaylistEntity) -> Unit,
    onSort: (PlaylistEntity, Int) -> Unit,
    onCreatePlaylist: () -> Unit
) {
    // The all-songs chip is selected when no playlist id is current and selects null on click; it
    // gets no menu and no drag handle.
    item {
        PlaylistChip(
            "全部歌曲",
            currentPlaylistId == null,
            { onSelectPlaylist(null) }
        )
    }
    // Keying by playlist id keeps each chip's remembered menu flag with its playlist when the
    // order changes, and gives moveDrag the Long keys it looks for.
    items(
        userPlaylists,
        key = { it.id }
    ) { playlist ->
        // Box layout node wrapping the chip and its context menu
        Box {
            // Whether the long-press menu of this chip is shown
            // Each chip keeps its own menu flag in its slot. It starts closed and survives
            // recomposition.
            val menuState = remember { mutableStateOf(false) }
            val name = playlist.name
            // A null current id never matches a playlist, so only the all-songs chip is selected
            // then.
            val selected = currentPlaylistId != null && playlist.id == currentPlaylistId
            // These are read from state here, so the chip recomposes when a drag starts, ends or
            // changes target.
            val dragging = getDragId(dragIdState) == playlist.id
            val targeted = getOverId(overIdState) == playlist.id
            val bgStyleJson = playlist.bgStyleJson
            // A playlist missing from the map counts as zero, which hides the badge.
            val problemCount = problemCounts[playlist.id] ?: 0
            // Positional arguments: long press opens this chip's menu, dashed is off, and the last
            // three lambdas drive the drag handle. endDrag compares against the committed ids, not
            // the displayed ones.
            PlaylistChip(
                name,
                selected,
                { onSelectPlaylist(playlist.id) },
                { setMenuExpanded(menuState, true) },
                false,
                dragging,
                targeted,
                bgStyleJson,
                problemCount,
                { beginDrag(playlistRowListState, displayedPlaylistIds, dragIdState, overIdState, dragPositionState, orderState, playlist.id) },
                { delta -> moveDrag(playlistRowListState, dragIdState, dragPositionState, orderState, overIdState, delta) },
                { endDrag(playlistIds, onPlaylistReorder, orderState, dragIdState, overIdState, savedOrderState) },
            )
            val menuExpanded = isMenuExpanded(menuState)
            // Dismissing the menu, for example by tapping outside, sets this chip's flag back to
            // false.
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { setMenuExpanded(menuState, false) }) {
                PlaylistChipsMenuContent(
                    playlist, onRename, onDelete, onAppearance, onCheckHealth, onShare, onSync, onBackup, menuState, onSort,
                )
            }
        }
    }
    // Dashed chip at the end of the row that calls onCreatePlaylist; it is never selected and has
    // no drag handle.
    item {
        PlaylistChip(
            "新建",
            false,
            onCreatePlaylist,
            dashed = true
        )
    }
}

private fun <T> List<T>.shuffledBySeed(seed: Int): List<T> {
    val list = toMutableList()
    var s = seed
    for (i in list.lastIndex downTo 1) {
        s = s * 1103515245 + 12345
        val j = ((s ushr 8) and 0x0FFFFFFF).rem(i + 1)
        val t = list[i]; list[i] = list[j]; list[j] = t
    }
    return list
}

private val PaletteRed = Color(0xFFC62828)
private val PaletteGold = Color(0xFFB8860B)
private val PaletteGreen = Color(0xFF2E9E4F)
private const val MaxAppBgUris = 10
private const val VideoPreviewHeightDp = 203
// Favorite% thresholds for the "fading" badge.
private const val FadeMildPct = 5f        // red "偏好淡去" → "不喜欢" (only ever shown in playlists)
private const val FadeGoldPct = 30f       // gold starts
private const val FadeGreenPct = 60f      // green starts
private const val FadeFullPct = 100f      // gold fills the whole dot at -100 (offset ±100)

/**
 * Draws one pill-shaped chip with animated hover borders, an optional custom background and an
 * optional problem badge. It shows a drag handle only when all three drag callbacks are given.
 */
@Composable
private fun PlaylistChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    dashed: Boolean = false,
    isDragging: Boolean = false,
    isDropTarget: Boolean = false,
    bgStyleJson: String? = null,
    problemCount: Int = 0,
    onDragStart: (() -> Unit)? = null,
    onDrag: ((Float) -> Unit)? = null,
    onDragEnd: (() -> Unit)? = null,
) {
    // 50 percent corners turn the 34dp-tall row into a pill.
    val shape = RoundedCornerShape(50)
    // Feeds both the hoverable modifier and the hover state that drives the border animations.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // Parsed again only when the JSON string changes; a null result leaves the chip on the
    // built-in looks.
    val bg = remember(bgStyleJson) { parsePlaylistBg(bgStyleJson) }
    // Eases the plain chip's border over 240 ms between the hover color and GlowBlue at 45 percent
    // alpha.
    val border by animateColorAsState(
        targetValue = if (hovered) RowHoverBorderColor else GlowBlue.copy(alpha = 0.45f),
        animationSpec = tween(240), label = "chip-border",
    )
    // Same easing for the dashed outline, between full GlowBlue and GlowBlue at 70 percent alpha.
    val dashBorder by animateColorAsState(
        targetValue = if (hovered) GlowBlue else GlowBlue.copy(alpha = 0.70f),
        animationSpec = tween(240), label = "chip-dash",
    )
    // Modifier order matters: the look comes first, then hover and click handling, then 0.72 alpha
    // while dragged, and the padding last so it insets only the content.
    Row(
        modifier = Modifier
            .height(34.dp)
            .then(
                when {
                    // The first matching branch wins, so a custom background overrides the
                    // selected, drop-target and dashed looks. Example: a selected chip with a
                    // parsed background keeps its own gradient and RowSelectedBorderColor border
                    // rather than PrimaryGradientBrush.
                    bg != null -> {
                        // With no second color both gradient stops use the first one, giving a
                        // flat fill at the parsed opacity.
                        val layered = Brush.horizontalGradient(listOf(
                            bg.color.copy(alpha = bg.opacity),
                            (bg.color2 ?: bg.color).copy(alpha = bg.opacity),
                        ))
                        Modifier.background(layered, shape).border(1.dp, RowSelectedBorderColor, shape)
                    }
                    selected -> Modifier
                        .shadow(12.dp, shape, clip = true, ambientColor = RowSelectedGlowColor, spotColor = RowSelectedGlowColor)
                        .background(PrimaryGradientBrush, shape)
                    // The chip under a drag gets the hover glow and hover border.
                    isDropTarget -> Modifier
                        .shadow(10.dp, shape, clip = true, ambientColor = RowHoverGlowColor, spotColor = RowHoverGlowColor)
                        .background(RowGlassBrush, shape)
                        .border(1.dp, RowHoverBorderColor, shape)
                    // The new chip gains a solid GlowBlue border and glow only while hovered;
                    // otherwise only the animated dashed outline is drawn.
                    dashed -> if (hovered) {
                        Modifier
                            .shadow(10.dp, shape, clip = true, ambientColor = RowHoverGlowColor, spotColor = RowHoverGlowColor)
                            .background(RowGlassBrush, shape)
                            .border(1.dp, GlowBlue, shape)
                    } else {
                        Modifier.dashedBorder(dashBorder)
                    }
                    else -> Modifier.listRowSurface(shape = shape, borderColor = border)
                },
            )
            .hoverable(interactionSource = src)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .graphicsLayer { alpha = if (isDragging) 0.72f else 1f }
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Only the dashed new chip shows the plus icon.
        if (dashed) {
            Icon(Icons.Filled.Add, contentDescription = "新建播放列表", modifier = Modifier.size(17.dp), tint = GlowBlue)
            Spacer(Modifier.width(2.dp))
        }
        Text(
            text = text,
            color = when {
                // Text color follows the background's precedence: the custom style's color first,
                // then white on the selected gradient, then the secondary color.
                bg != null -> textColor(bg)
                selected -> Color.White
                else -> TextSecondary
            },
            fontSize = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Problem count badge
        if (problemCount > 0) {
            Spacer(Modifier.width(5.dp))
            // Shows, for example, !3 for three problems, as a small rounded tag in DangerColor at
            // 85 percent alpha.
            Text(
                "!$problemCount",
                color = Color.White,
                fontSize = 9.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(7.dp))
                    .background(DangerColor.copy(alpha = 0.85f))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
            )
        }
        // The all-songs and new chips pass no drag callbacks, so they never get a handle.
        if (onDragStart != null && onDrag != null && onDragEnd != null) {
            Spacer(Modifier.width(4.dp))
            // The handler is built once and the detector is not restarted; it calls the latest
            // callbacks.
            val dragStart by rememberUpdatedState(onDragStart)
            val dragMove by rememberUpdatedState(onDrag)
            val dragEnd by rememberUpdatedState(onDragEnd)
            // remember with no keys builds the handler once; the delegates above supply the latest
            // callbacks each time it runs.
            val onDragHandlePointer =
                remember {
                    PointerInputEventHandler {
                        // A cancelled gesture goes through the same end path as a drop, so a
                        // changed preview order is still reported. Only the horizontal part of
                        // each movement is passed on, matching the row's axis, and each change is
                        // consumed.
                        detectDragGestures(
                            onDragStart = { dragStart() },
                            onDragEnd = { dragEnd() },
                            onDragCancel = { dragEnd() },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragMove(dragAmount.x)
                            },
                        )
                    }
                }
            // Drag gestures are detected only on this 24dp box, so the rest of the chip keeps
            // click and long-press handling.
            Box(
                Modifier
                    .size(24.dp)
                    .pointerInput(Unit, onDragHandlePointer),
                contentAlignment = Alignment.Center,
            ) {
                // The handle is tinted white on the selected gradient and secondary otherwise.
                Icon(
                    imageVector = Icons.Filled.DragHandle,
                    contentDescription = "拖动列表排序",
                    modifier = Modifier.size(16.dp),
                    tint = if (selected) Color.White else TextSecondary,
                )
            }
        }
    }
}

// Draws a dashed pill-shaped outline over the content.
private fun Modifier.dashedBorder(color: Color): Modifier = drawWithContent {
    // Content is drawn first, so the outline sits on top of it.
    drawContent()
    // Dashes are 12 px long with 10 px gaps, starting at phase 0, on a 1.5dp stroke.
    val stroke = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 10f), 0f))
    // A corner radius of half the height gives fully rounded ends, matching the pill shape of the
    // chip.
    drawRoundRect(color, cornerRadius = CornerRadius(size.height / 2f, size.height / 2f), style = stroke)
}
