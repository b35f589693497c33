package com.veltetia.player.ui.portrait

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.veltetia.player.data.db.PlaylistEntity

/**
 * Every item first sets menuOpen to false, then passes this same playlist to its callback, so any
 * choice closes the menu.
 */
@Composable
internal fun ColumnScope.PlaylistChipsMenuContent(
    playlist: PlaylistEntity,
    onRename: (PlaylistEntity) -> Unit,
    onDelete: (PlaylistEntity) -> Unit,
    onAppearance: (PlaylistEntity) -> Unit,
    onCheckHealth: (PlaylistEntity) -> Unit,
    onShare: (PlaylistEntity) -> Unit,
    onSync: (PlaylistEntity) -> Unit,
    onBackup: (PlaylistEntity) -> Unit,
    menuOpen: MutableState<Boolean>,   // ← 非 null
    onSort: (PlaylistEntity, Int) -> Unit,
) {
    // menuOpen is already false by the time onRename runs.
    DropdownMenuItem(
        text = { Text("重命名") },
        onClick = { menuOpen.value = false; onRename(playlist) },
        enabled = true,
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("删除") },
        onClick = { menuOpen.value = false; onDelete(playlist) },
        enabled = true,
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("外观设置…") },
        onClick = { menuOpen.value = false; onAppearance(playlist) },
        enabled = true,
    )
    DropdownMenuItem(
        text = { Text("检查失效链接") },
        onClick = { menuOpen.value = false; onCheckHealth(playlist) },
        enabled = true,
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("📤 导出分享") },
        onClick = { menuOpen.value = false; onShare(playlist) },
        enabled = true,
    )
    DropdownMenuItem(
        text = { Text("🔄 订阅同步") },
        onClick = { menuOpen.value = false; onSync(playlist) },
        enabled = true,
    )
    DropdownMenuItem(
        text = { Text("💾 创建备份") },
        onClick = { menuOpen.value = false; onBackup(playlist) },
        enabled = true,
    )
    // Sort entries send index 0..4 to onSort. The entry equal to playlist.sortMode is tinted
    // primary. A sortMode outside 0..4 highlights none.
    HorizontalDivider()
    // 排序方式 0..4，当前选中的方式高亮显示
    listOf(0, 1, 2, 3, 4).forEach { idx ->
        DropdownMenuItem(
            text = {
                val label = when (idx) {
                    // Only index 4 reaches the else branch. Changing the list or these branches
                    // changes which label sends which index.
                    0 -> "名称 A-Z"
                    1 -> "名称 Z-A"
                    2 -> "添加时间 新→旧"
                    3 -> "添加时间 旧→新"
                    else -> "随机"
                }
                Text(label, color = if (playlist.sortMode == idx) MaterialTheme.colorScheme.primary else Color.Unspecified)
            },
            onClick = { menuOpen.value = false; onSort(playlist, idx) },
            enabled = true,
        )
    }
}
