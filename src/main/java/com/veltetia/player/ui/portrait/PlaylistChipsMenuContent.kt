package com.veltetia.player.ui.portrait

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.ui.playlist.sortLabel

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
    menuOpen: MutableState<Boolean>,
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
        text = { Text("外观") },
        onClick = { menuOpen.value = false; onAppearance(playlist) },
        enabled = true,
    )
    DropdownMenuItem(
        text = { Text("检查此歌单") },
        onClick = { menuOpen.value = false; onCheckHealth(playlist) },
        enabled = true,
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("分享此列表") },
        onClick = { menuOpen.value = false; onShare(playlist) },
        enabled = true,
    )
    DropdownMenuItem(
        text = { Text("同步此列表") },
        onClick = { menuOpen.value = false; onSync(playlist) },
        enabled = true,
    )
    DropdownMenuItem(
        text = { Text("备份此列表到云端") },
        onClick = { menuOpen.value = false; onBackup(playlist) },
        enabled = true,
    )
    // Sort entries send 0..4 to onSort (sortLabel's types); the current one is ticked.
    HorizontalDivider()
    listOf(0, 1, 2, 3, 4).forEach { idx ->
        DropdownMenuItem(
            text = { Text(sortLabel(idx, playlist.sortType)) },
            onClick = { menuOpen.value = false; onSort(playlist, idx) },
            enabled = true,
        )
    }
}
