/*
 * Builds the item list for one playlist's overflow menu, to be placed inside a column-scoped menu
 * body such as a dropdown's content. Each item first closes the menu by setting menuOpen to false
 * and then hands the same playlist to its own callback. Dividers split the items into groups:
 * rename, delete, appearance and health check, share, sync and backup, and sorting.
 */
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
import com.veltetia.player.ui.playlist.sortLabel

/**
 * The function never opens the menu; it only closes it through the caller-owned menuOpen state, so
 * the caller decides when the menu shows.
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
    // menuOpen is cleared before onRename runs, so the menu closes on click whatever the callback
    // does next.
    DropdownMenuItem(
        text = RenameTextLambda,
        onClick = { menuOpen.value = false; onRename(playlist) },
        enabled = true,
    )
    // Keeps delete apart from rename so the two are not next to each other.
    HorizontalDivider()
    DropdownMenuItem(
        text = DeleteTextLambda,
        onClick = { menuOpen.value = false; onDelete(playlist) },
        enabled = true,
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = StyleTextLambda,
        onClick = { menuOpen.value = false; onAppearance(playlist) },
        enabled = true,
    )
    // Same close-then-callback order as every other item, with onCheckHealth.
    DropdownMenuItem(
        text = CheckThisListTextLambda,
        onClick = { menuOpen.value = false; onCheckHealth(playlist) },
        enabled = true,
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = ShareThisListTextLambda,
        onClick = { menuOpen.value = false; onShare(playlist) },
        enabled = true,
    )
    DropdownMenuItem(
        text = SyncThisListTextLambda,
        onClick = { menuOpen.value = false; onSync(playlist) },
        enabled = true,
    )
    // Last action item before the sort group; it passes only the playlist, unlike onSort, which
    // also takes an index.
    DropdownMenuItem(
        text = BackupThisListTextLambda,
        onClick = { menuOpen.value = false; onBackup(playlist) },
        enabled = true,
    )
    // Sort entries send index 0..4 to onSort, labelled as sortLabel labels them. The entry equal
    // to playlist.sortType is tinted primary.
    HorizontalDivider()
    // 排序方式 0..4，当前选中的方式高亮显示
    listOf(0, 1, 2, 3, 4).forEach { idx ->
        DropdownMenuItem(
            text = {
                Text(sortLabel(idx, playlist.sortType), color = if (playlist.sortType == idx) MaterialTheme.colorScheme.primary else Color.Unspecified)
            },
            onClick = { menuOpen.value = false; onSort(playlist, idx) },
            enabled = true,
        )
    }
}
