/*
 * Draws a song's overflow icon and the dropdown menu it opens, showing either a single-song action
 * list or a batch action list. SongCardMenu holds the only state, menuExpanded. Tapping the icon
 * sets it to true; it goes back to false on dismissal or through the close lambda handed to
 * whichever menu is shown. Every menu item calls close before its own callback, so the menu
 * collapses before the action runs. The batch list replaces the single list only when a
 * BatchMenuSpec is supplied and this song is part of the selection.
 */
package com.veltetia.player.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.dividerGray
import com.veltetia.player.ui.theme.glassBorderColor

/**
 * 歌曲 [Icons.Filled.MoreVert] 与下拉菜单；歌曲处于批量选中时显示批量操作菜单。
 */
@Composable
fun SongCardMenu(
    inPlaylist: Boolean,
    onPlay: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
    onClip: () -> Unit,
    onShare: () -> Unit,
    onBackup: () -> Unit,
    onSyncLocal: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: Dp = 22.dp,
    onCheckHealth: (() -> Unit)? = null,
    audioSeparatePoints: Int? = null,
    onVocalRemoval: (() -> Unit)? = null,
    batch: BatchMenuSpec? = null,
    selectedInBatch: Boolean = false,
    onEnterSelection: (() -> Unit)? = null,
    inSelectionMode: Boolean = false
) {
    // The flag is remembered per call site, so it survives recomposition but resets to closed when
    // the card leaves composition.
    var menuExpanded by remember { mutableStateOf(false) }
    Box(modifier) {
        // The modifier order matters here. Size and clickable come before padding, so the touch
        // target keeps the full iconSize (22dp by default) while the glyph is inset 3dp on each
        // side. RoundedCornerShape(50) means 50 percent, which makes the ripple circular.
        Icon(
            imageVector = Icons.Filled.MoreVert,
            contentDescription = "歌曲操作",
            modifier = Modifier
                .size(iconSize)
                .clip(RoundedCornerShape(50))
                .clickable { menuExpanded = true }
                .padding(3.dp),
            tint = TextSecondary
        )
        // The menu is declared inside the same Box as the icon, so it is anchored to and
        // positioned relative to the icon.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
            shape = RoundedCornerShape(16.dp),
            containerColor = Color(0xF2090D1E),
            tonalElevation = 0.dp,
            shadowElevation = 20.dp,
            border = BorderStroke(1.dp, glassBorderColor),
        ) {
            // Both checks are required. While a batch is active, a song that is not selected still
            // gets its own single-song menu.
            if (batch != null && selectedInBatch) {
                BatchMenu(spec = batch, close = { menuExpanded = false })
            } else {
                SingleMenu(
                    inPlaylist = inPlaylist,
                    onPlay = onPlay,
                    onAddToPlaylist = onAddToPlaylist,
                    onRename = onRename,
                    onRemove = onRemove,
                    onDelete = onDelete,
                    onClip = onClip,
                    onShare = onShare,
                    onBackup = onBackup,
                    onSyncLocal = onSyncLocal,
                    onCheckHealth = onCheckHealth,
                    audioSeparatePoints = audioSeparatePoints,
                    onVocalRemoval = onVocalRemoval,
                    onEnterSelection = onEnterSelection,
                    inSelectionMode = inSelectionMode,
                    close = { menuExpanded = false }
                )
            }
        }
    }
}

/**
 * Items are emitted in a fixed order. Optional entries appear only when their callback, and for
 * vocal removal also the point cost, is non-null.
 */
@Composable
private fun SingleMenu(
    inPlaylist: Boolean,
    onPlay: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
    onClip: () -> Unit,
    onShare: () -> Unit,
    onBackup: () -> Unit,
    onSyncLocal: () -> Unit,
    onCheckHealth: (() -> Unit)?,
    audioSeparatePoints: Int?,
    onVocalRemoval: (() -> Unit)?,
    onEnterSelection: (() -> Unit)?,
    inSelectionMode: Boolean,
    close: () -> Unit
) {
    // close() runs before the callback, so the menu is already collapsed whatever the callback
    // does next.
    DropdownMenuItem(
        text = { Text("播放") },
        onClick = { close(); onPlay() },
    )
    DropdownMenuItem(
        text = { Text("重命名") },
        onClick = { close(); onRename() },
    )
    DropdownMenuItem(
        text = { Text("添加到...") },
        onClick = { close(); onAddToPlaylist() },
    )
    // The label switches on inSelectionMode, but both labels invoke the same onEnterSelection.
    // Deciding whether to enter or leave selection is therefore up to the callback.
    if (onEnterSelection != null) {
        DropdownMenuItem(
            text = { Text(if (inSelectionMode) "退出多选" else "多选") },
            onClick = { close(); onEnterSelection() },
        )
    }
    // If either the cost or the handler is missing, the entry is hidden. A cost of 5 renders as "·
    // 5 积分" after the label.
    if (audioSeparatePoints != null && onVocalRemoval != null) {
        DropdownMenuItem(
            text = { Text("人声消除（生成伴奏）· $audioSeparatePoints 积分") },
            onClick = { close(); onVocalRemoval() }
        )
    }
    DropdownMenuItem(
        text = { Text("剪辑") },
        onClick = { close(); onClip() },
    )
    HorizontalDivider(
        color = dividerGray.copy(alpha = 0.16f),
    )
    DropdownMenuItem(
        text = { Text("分享") },
        onClick = { close(); onShare() },
    )
    DropdownMenuItem(
        text = { Text("备份到绑定网盘") },
        onClick = { close(); onBackup() },
    )
    DropdownMenuItem(
        text = { Text("同步到本地") },
        onClick = { close(); onSyncLocal() },
    )
    if (onCheckHealth != null) {
        DropdownMenuItem(
            text = { Text("检查文件状态") },
            onClick = { close(); onCheckHealth() },
        )
    }
    // This second divider separates the destructive action from the rest.
    HorizontalDivider(
        color = dividerGray.copy(alpha = 0.16f),
    )
    // Exactly one destructive entry is shown. With inPlaylist true only onRemove is reachable;
    // otherwise only onDelete is.
    if (inPlaylist) {
        DropdownMenuItem(
            text = { Text("从歌单移除") },
            onClick = { close(); onRemove() },
        )
    } else {
        DropdownMenuItem(
            text = { Text("删除") },
            onClick = { close(); onDelete() },
        )
    }
}

/**
 * The header is plain Text, not a menu item, so tapping it neither closes the menu nor triggers
 * anything. All actions route through the spec's callbacks.
 */
@Composable
private fun BatchMenu(spec: BatchMenuSpec, close: () -> Unit) {
    Text(
        text = "已选 ${spec.selectedCount} 首",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = TextSecondary
    )
    DropdownMenuItem(
        text = { Text("添加到歌单") },
        onClick = { close(); spec.onAddToPlaylist() }
    )
    // When canMove is false, all three move entries render disabled. A disabled item ignores
    // clicks, so neither close nor the callback runs and the menu stays open.
    DropdownMenuItem(
        text = { Text("移到最前") },
        onClick = { close(); spec.onMoveFront() },
        enabled = spec.canMove
    )
    DropdownMenuItem(
        text = { Text("移到最后") },
        onClick = { close(); spec.onMoveBack() },
        enabled = spec.canMove
    )
    DropdownMenuItem(
        text = { Text("移到指定位置…") },
        onClick = { close(); spec.onMoveIndex() },
        enabled = spec.canMove
    )
    DropdownMenuItem(
        text = { Text("检查文件状态") },
        onClick = { close(); spec.onCheckHealth() }
    )
    HorizontalDivider(
        color = dividerGray.copy(alpha = 0.16f)
    )
    // Unlike the single menu, this is not either/or. Remove appears only inside a playlist, while
    // delete below is always offered.
    if (spec.inPlaylist) {
        DropdownMenuItem(
            text = { Text("从歌单移除（保留文件）") },
            onClick = { close(); spec.onRemoveFromList() }
        )
    }
    DropdownMenuItem(
        text = { Text("删除歌曲") },
        onClick = { close(); spec.onDelete() }
    )
    HorizontalDivider(
        color = dividerGray.copy(alpha = 0.16f)
    )
    // Clearing the selection also closes the menu first, like every other entry.
    DropdownMenuItem(
        text = { Text("取消全选") },
        onClick = { close(); spec.onClearSelection() }
    )
}
