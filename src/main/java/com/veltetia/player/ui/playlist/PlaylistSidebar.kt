/*
 * Shows a narrow sidebar with a header, an all-songs row and a lazily laid-out list of playlists.
 * Each row opens a long-press menu whose items come from the callbacks passed in. Reordering by
 * drag stays local: a row's handle calls beginDrag, then moveDrag repeatedly, then endDrag. These
 * rearrange a temporary id list, and on release the new order is pinned and handed to onReorder.
 * The pinned order stays on screen until the playlists sent back match it or change in count, so
 * the list does not jump back while the caller stores the change.
 */
package com.veltetia.player.ui.playlist

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.ui.theme.BrandBlue
import com.veltetia.player.ui.theme.DangerColor
import com.veltetia.player.ui.theme.ListRowBorderColor
import com.veltetia.player.ui.theme.PrimaryGradientBrush
import com.veltetia.player.ui.theme.RowGlassBrush
import com.veltetia.player.ui.theme.RowSelectedBorderColor
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.parsePlaylistBg
import com.veltetia.player.ui.theme.textColor
import com.veltetia.player.ui.theme.topHighlight

/**
 * Owns all drag state and forwards row actions to the caller together with that row's entity,
 * while the all-songs row selects null. A playlist id missing from problemCounts shows no badge.
 */
@Composable
fun PlaylistSidebar(
    playlists: List<PlaylistEntity>,
    selectedId: Long?,
    onSelect: (Long?) -> Unit,
    onCreate: () -> Unit,
    onCollapse: () -> Unit,
    onRename: (PlaylistEntity) -> Unit,
    onDelete: (PlaylistEntity) -> Unit,
    onSort: (PlaylistEntity, Int) -> Unit,
    onShare: (PlaylistEntity) -> Unit,
    onSync: (PlaylistEntity) -> Unit,
    onBackup: (PlaylistEntity) -> Unit,
    onReorder: (List<Long>) -> Unit,
    modifier: Modifier = Modifier,
    problemCounts: Map<Long, Int> = emptyMap(),
    onAppearance: (PlaylistEntity) -> Unit = {},
    onCheckHealth: (PlaylistEntity) -> Unit = {},
    onCheckLibrary: () -> Unit = {},
) {
    // Shared with the drag helpers, which read visibleItemsInfo to map a finger position to a row;
    // those item keys are playlist ids because items uses key = id.
    val listState = rememberLazyListState()
    // Non-null only between beginDrag and endDrag; while set, it keeps the pin from being cleared
    // and marks the row to dim.
    var draggingId by remember { mutableStateOf<Long?>(null) }
    // The row the finger last moved onto, which shows the position hint above it; it is set only
    // when a move actually changes the order.
    var dropTargetId by remember { mutableStateOf<Long?>(null) }
    // 拖动中手指在列表视口内的纵坐标（px）
    var dragY by remember { mutableStateOf(0f) }
    // orderedIds：拖动过程中的临时顺序；pinnedIds：松手后固定显示的顺序，直到数据回推对齐。
    var orderedIds by remember { mutableStateOf<List<Long>?>(null) }
    var pinnedIds by remember { mutableStateOf<List<Long>?>(null) }
    val baseIds = playlists.map { it.id }
    // An in-drag order wins over a pinned order, which wins over the order of the incoming data.
    val currentIds = orderedIds ?: pinnedIds ?: baseIds
    // Ids are mapped back to entities, and any id with no matching playlist is dropped rather than
    // shown.
    val visibleEntities = currentIds.mapNotNull { id -> playlists.firstOrNull { it.id == id } }

    // 数据回推后，若已与固定顺序一致或条目有增删，则取消固定顺序。
    LaunchedEffect(baseIds) {
        // Reruns whenever the incoming id list changes. For example, with pin [3,1,2], data
        // [3,1,2] clears the pin, data [1,2] clears it because the size differs, and data [1,2,3]
        // keeps it.
        val currentPin = pinnedIds
        if (currentPin != null && draggingId == null && (currentPin == baseIds || currentPin.size != baseIds.size)) {
            pinnedIds = null
        }
    }

    // 以被拖项中心作为起始纵坐标；该项不可见时不开始拖动
    fun beginDrag(id: Long) {
        // dragY is in viewport pixels; a row at offset 120 with size 48 starts the drag at 144.
        val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == id } ?: return
        draggingId = id
        dropTargetId = null
        dragY = info.offset + info.size / 2f
        // Copying currentIds means a drag started while a pin is showing continues from the pinned
        // order rather than the data order.
        orderedIds = currentIds
    }

    // 手指移入另一项时，把被拖项移到该项之前
    fun moveDrag(dy: Float) {
        // Moves that arrive without a prior successful beginDrag are ignored.
        val id = draggingId ?: return
        dragY += dy
        // The hit test is inclusive at both edges, so a boundary pixel matches whichever row comes
        // first in visibleItemsInfo. A finger outside every visible row changes nothing.
        val target = listState.layoutInfo.visibleItemsInfo.firstOrNull {
            it.key is Long && dragY >= it.offset && dragY <= it.offset + it.size
        } ?: return
        val targetKey = target.key as? Long ?: return
        // Hovering over the dragged row itself leaves both the order and the previous drop target
        // as they were.
        if (targetKey == id) return
        val order = orderedIds?.toMutableList() ?: return
        val from = order.indexOf(id)
        val to = order.indexOf(targetKey)
        // indexOf returns -1 for an absent id, so this guard skips moves involving ids that are
        // not in the working order.
        if (from >= 0 && to >= 0) {
            order.removeAt(from)
            // Removing the dragged id first shifts later indices down by one, so a forward move
            // inserts at to - 1. With [a,b,c,d], dragging a onto c gives [b,a,c,d]; dragging d
            // onto b gives [a,d,b,c]. Either way the dragged id lands just before the target,
            // except onto the last row, which puts it last: a onto d gives [b,c,d,a].
            order.add(if (from < to && to < order.size) to - 1 else to, id)
            dropTargetId = targetKey
            orderedIds = order
        }
    }

    // Also reached on drag cancel. The drag state is cleared first so the rows stop dimming
    // whether or not the order changed.
    fun endDrag() {
        val finalIds = orderedIds
        draggingId = null
        dropTargetId = null
        orderedIds = null
        // Dropping back into the original order produces no pin and no onReorder call; a changed
        // order is pinned before the callback so the list holds it at once.
        if (finalIds != null && finalIds != baseIds) {
            pinnedIds = finalIds
            onReorder(finalIds)
        }
    }

    // The width is fixed at 168dp, and the glass surface is rounded only on its right edge.
    Column(
        modifier = modifier
            .width(168.dp)
            .fillMaxSize()
            .glassSurface(shape = RoundedCornerShape(topEnd = 16.dp, bottomEnd = 16.dp), borderWidth = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight pushes the create and collapse buttons to the right end of the header
            // row.
            Text("播放列表", color = TextSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            Box(
                Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .clickable { onCreate() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Add, contentDescription = "新建播放列表", modifier = Modifier.size(17.dp), tint = TextSecondary)
            }
            Box(
                Modifier
                    .size(26.dp)
                    .clip(CircleShape)
                    .clickable { onCollapse() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Menu, contentDescription = "折叠播放列表栏", modifier = Modifier.size(17.dp), tint = TextSecondary)
            }
        }
        // The all-songs row has no rename or delete. onCheckLibrary is always non-null (its
        // default is an empty lambda), so a long press here opens a menu with only the library
        // check. No drag callbacks are passed, so this row has no handle.
        SidebarItem(
            title = "全部歌曲",
            selected = selectedId == null,
            onClick = { onSelect(null) },
            onRename = null,
            onDelete = null,
            onCheckLibrary = onCheckLibrary,
        )
        // weight(1f) gives the list all the height left below the header and the all-songs row.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState) {
            // Keying by id lets the drag helpers compare layoutInfo keys directly with playlist
            // ids.
            items(visibleEntities, key = { it.id }) { p ->
                Column {
                    // 目标指示器：拖到哪个歌单上方就显示
                    if (dropTargetId == p.id) {
                        // indexOf gives a 0-based slot, so adding 1 shows a 1-based position: the third shown
                        // id gives "第 3 位". An id missing from currentIds gives -1 and shows 0.
                        val newPos = currentIds.indexOf(p.id) + 1
                        Text(
                            text = "放到这里 · 第 $newPos 位",
                            fontSize = 10.sp,
                            color = BrandBlue,
                            modifier = Modifier.padding(start = 18.dp, top = 3.dp, bottom = 1.dp),
                        )
                    }
                    // Every playlist row gets all three drag callbacks, so each one shows a
                    // handle. onAppearance and onCheckHealth are always wrapped in non-null
                    // lambdas, so a long press always opens the menu.
                    SidebarItem(
                        title = p.name,
                        selected = selectedId == p.id,
                        isDragging = draggingId == p.id,
                        onClick = { onSelect(p.id) },
                        onRename = { onRename(p) },
                        onDelete = { onDelete(p) },
                        sortType = p.sortType,
                        onSort = { st -> onSort(p, st) },
                        onShare = { onShare(p) },
                        onSync = { onSync(p) },
                        onBackup = { onBackup(p) },
                        bgStyleJson = p.bgStyleJson,
                        problemCount = problemCounts[p.id] ?: 0,
                        onAppearance = { onAppearance(p) },
                        onCheckHealth = { onCheckHealth(p) },
                        onDragStart = { beginDrag(p.id) },
                        onDrag = { dy -> moveDrag(dy) },
                        onDragEnd = { endDrag() },
                    )
                }
            }
        }
    }
}

/**
 * 侧栏列表项：单击选中，长按弹出菜单；给出三个拖动回调时显示右侧拖动把手。
 */
@Composable
private fun SidebarItem(
    title: String,
    selected: Boolean,
    isDragging: Boolean = false,
    onClick: () -> Unit,
    onRename: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    sortType: Int = 0,
    onSort: ((Int) -> Unit)? = null,
    onShare: (() -> Unit)? = null,
    onSync: (() -> Unit)? = null,
    onBackup: (() -> Unit)? = null,
    bgStyleJson: String? = null,
    problemCount: Int = 0,
    onAppearance: (() -> Unit)? = null,
    onCheckHealth: (() -> Unit)? = null,
    onCheckLibrary: (() -> Unit)? = null,
    onDragStart: (() -> Unit)? = null,
    onDrag: ((Float) -> Unit)? = null,   // 垂直拖动量（px），正=向下
    onDragEnd: (() -> Unit)? = null,
) {
    // Menu visibility is per row and lives only while the row is composed.
    var menuOpen by remember { mutableStateOf(false) }
    // Parsing is cached per JSON string; a null result means the row falls back to the selected or
    // plain styling.
    val bg = remember(bgStyleJson) { parsePlaylistBg(bgStyleJson) }
    // Share, sync, backup and sort are not counted, so a row offering only those would get no long
    // press at all.
    val anyMenu = onRename != null || onDelete != null || onAppearance != null || onCheckHealth != null || onCheckLibrary != null
    // Passing null as onLongClick leaves combinedClickable with plain click handling only.
    val longClick: (() -> Unit)? = if (anyMenu) ({ menuOpen = true }) else null
    // The outer Box carries the click handling and anchors the DropdownMenu, while the padding gap
    // between rows stays clickable.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = longClick, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 2.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(9.dp))
                .background(when {
                    // The drag highlight overrides both a custom background and the selected
                    // gradient; two equal stops give a flat fill.
                    isDragging -> Brush.horizontalGradient(listOf(BrandBlue.copy(alpha = 0.42f), BrandBlue.copy(alpha = 0.42f)))
                    // Without color2 the gradient collapses to a single color, and bg.opacity is
                    // applied to both stops.
                    bg != null -> Brush.horizontalGradient(listOf(bg.color.copy(alpha = bg.opacity), (bg.color2 ?: bg.color).copy(alpha = bg.opacity)))
                    selected -> PrimaryGradientBrush
                    else -> RowGlassBrush
                })
                .topHighlight()
                .graphicsLayer { alpha = if (isDragging) 0.72f else 1f }
                .border(
                    1.dp,
                    if (!selected && bg == null) ListRowBorderColor else RowSelectedBorderColor,
                    RoundedCornerShape(9.dp),
                )
                .padding(horizontal = 12.dp, vertical = 11.dp)
        ) {
            Row(Modifier, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    color = when {
                        // A custom background picks its own text colour, even on the selected row.
                        bg != null -> textColor(bg)
                        selected -> Color.White
                        else -> TextSecondary
                    },
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                // 问题数 > 0 时显示红色角标
                if (problemCount > 0) {
                    // The badge shows the count after an exclamation mark, so a count of 3 reads
                    // "!3".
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
                // 三个拖动回调都给出时才显示拖动把手，只转发纵向拖动量
                if (onDragStart != null && onDrag != null && onDragEnd != null) {
                    // The detector is not restarted on recomposition; it calls the latest callbacks.
                    val dragStart by rememberUpdatedState(onDragStart)
                    val dragMove by rememberUpdatedState(onDrag)
                    val dragEnd by rememberUpdatedState(onDragEnd)
                    Box(
                        Modifier
                            .size(28.dp)
                            .pointerInput(Unit) {
                                // pointerInput(Unit) keeps a single detector for the life of the
                                // row. A cancel is routed to dragEnd, so an interrupted drag still
                                // commits whatever order it reached. Each change is consumed so
                                // enclosing handlers treat it as already used, and only the
                                // vertical component is forwarded.
                                detectDragGestures(
                                    onDragStart = { dragStart() },
                                    onDragEnd = { dragEnd() },
                                    onDragCancel = { dragEnd() },
                                    onDrag = { change, amt -> change.consume(); dragMove(amt.y) }
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Filled.DragHandle,
                            contentDescription = "拖动排序",
                            modifier = Modifier.size(18.dp),
                            tint = TextSecondary,
                        )
                    }
                }
            }
        }
        // Items are emitted only for non-null callbacks, and each item closes the menu before
        // running its action.
        DropdownMenu(
            expanded = menuOpen,
            onDismissRequest = { menuOpen = false },
        ) {
            if (onRename != null) {
                DropdownMenuItem(
                    text = { Text("重命名") },
                    onClick = { menuOpen = false; onRename() },
                )
            }
            if (onDelete != null) {
                DropdownMenuItem(
                    text = { Text("删除") },
                    onClick = { menuOpen = false; onDelete() },
                )
            }
            if (onAppearance != null) {
                DropdownMenuItem(
                    text = { Text("外观") },
                    onClick = { menuOpen = false; onAppearance() },
                )
            }
            if (onCheckHealth != null) {
                DropdownMenuItem(
                    text = { Text("检查失效歌曲") },
                    onClick = { menuOpen = false; onCheckHealth() },
                )
            }
            if (onCheckLibrary != null) {
                DropdownMenuItem(
                    text = { Text("检查曲库") },
                    onClick = { menuOpen = false; onCheckLibrary() },
                )
            }
            // A single divider separates the share, sync and backup group, and it is drawn only
            // when at least one of them exists.
            if (onShare != null || onSync != null || onBackup != null) {
                HorizontalDivider()
                if (onShare != null) {
                    DropdownMenuItem(
                        text = { Text("分享") },
                        onClick = { menuOpen = false; onShare() },
                    )
                }
                if (onSync != null) {
                    DropdownMenuItem(
                        text = { Text("同步") },
                        onClick = { menuOpen = false; onSync() },
                    )
                }
                if (onBackup != null) {
                    DropdownMenuItem(
                        text = { Text("备份") },
                        onClick = { menuOpen = false; onBackup() },
                    )
                }
            }
            if (onSort != null) {
                HorizontalDivider()
                // There are five fixed sort types; the one equal to sortType is labelled with a
                // check mark.
                for (st in listOf(0, 1, 2, 3, 4)) {
                    DropdownMenuItem(
                        text = { Text(sortLabel(st, sortType)) },
                        onClick = { menuOpen = false; onSort(st) },
                    )
                }
            }
        }
    }
}

/** 排序项标签：当前项打钩 */
internal fun sortLabel(type: Int, current: Int): String {
    // Any type other than 1 to 4, including 0, falls back to the manual-order label.
    val base = when (type) { 1 -> "按歌名"; 2 -> "按歌手"; 3 -> "按时长"; 4 -> "按添加时间"; else -> "手动排序" }
    // For example, sortLabel(2, 2) gives "✓ 按歌手", while sortLabel(2, 0) gives "按歌手".
    return if (type == current) "✓ $base" else base
}
