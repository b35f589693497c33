package com.veltetia.player.ui.playlist

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.ui.theme.brandBlue

/** 侧边栏歌单列表中单个条目的内容：可选的拖放目标提示 + 歌单条目。 */
@Composable
internal fun LazyItemScope.PlaylistSidebarContent(
    items: List<PlaylistEntity>,
    index: Int,
    shownIds: List<Long>,
    selectedId: Long?,
    onSelect: (PlaylistEntity) -> Unit,
    onRename: (PlaylistEntity) -> Unit,
    onDelete: (PlaylistEntity) -> Unit,
    onSort: (Long, Int) -> Unit,
    onShare: (PlaylistEntity) -> Unit,
    onSync: (PlaylistEntity) -> Unit,
    onBackup: (PlaylistEntity) -> Unit,
    problemCounts: Map<Long, Int>,
    onAppearance: (PlaylistEntity) -> Unit,
    onCheckHealth: (PlaylistEntity) -> Unit,
    listState: LazyListState,
    baseIds: List<Long>,
    onReorder: (List<Long>) -> Unit,
    targetIdState: MutableState<Long?>,
    draggingIdState: MutableState<Long?>,
    pointerYState: MutableState<Float>,
    visualIdsState: MutableState<List<Long>>,
    pinnedIdsState: MutableState<Set<Long>>,
) {
    // index must lie within items, or this throws.
    val p = items[index]
    Column {
        // 目标指示器：拖到哪个歌单上方就显示
        if (targetIdState.value == p.id) {
            // indexOf gives a 0-based slot, so adding 1 shows a 1-based position: the third shown
            // id gives "第 3 位". An id missing from shownIds gives -1 and shows 0.
            val newPos = shownIds.indexOf(p.id) + 1
            Text(
                text = "放到这里 · 第 $newPos 位",
                fontSize = 10.sp,
                color = brandBlue,
                modifier = Modifier.padding(start = 18.dp, top = 3.dp, bottom = 1.dp),
            )
        }
        // Each action is remembered per entity and callback, so its identity stays stable across
        // recompositions until either changes.
        SidebarItem(
            name = p.name,
            selected = selectedId == p.id,
            dragging = draggingIdState.value == p.id,
            onClick = remember(onSelect, p) { SelectAction(onSelect, p) },
            onRename = remember(onRename, p) { RenameAction(onRename, p) },
            onDelete = remember(onDelete, p) { DeleteAction(onDelete, p) },
            sortType = p.sortType,
            onSort = remember(onSort, p) { SortAction(onSort, p) },
            onShare = remember(onShare, p) { ShareAction(onShare, p) },
            onSync = remember(onSync, p) { SyncAction(onSync, p) },
            onBackup = remember(onBackup, p) { BackupAction(onBackup, p) },
            bgStyle = p.bgStyleJson,
            problemCount = problemCounts[p.id] ?: 0,
            onAppearance = remember(onAppearance, p) { AppearanceAction(onAppearance, p) },
            onCheckHealth = remember(onCheckHealth, p) { CheckHealthAction(onCheckHealth, p) },
            onDragStart = remember(listState, shownIds, p) {
                // Keyed on shownIds as well, so a drag always starts from the order currently
                // shown.
                DragStartAction(
                    p,
                    listState,
                    shownIds,
                    draggingIdState,
                    targetIdState,
                    pointerYState,
                    visualIdsState
                )
            },
            onDragMove = remember(listState) {
                // Keyed only on listState, this handler keeps the state holders it was first built
                // with, even if different ones are passed on a later recomposition.
                DragMoveHandler(
                    listState,
                    draggingIdState,
                    pointerYState,
                    visualIdsState,
                    targetIdState
                )
            },
            onDragEnd = remember(baseIds, onReorder) {
                // Rebuilt whenever baseIds or onReorder change, so a finished drag reorders
                // against the current base order.
                ReorderHandler(
                    baseIds,
                    onReorder,
                    visualIdsState,
                    draggingIdState,
                    targetIdState,
                    pinnedIdsState
                )
            },
        )
    }
}
