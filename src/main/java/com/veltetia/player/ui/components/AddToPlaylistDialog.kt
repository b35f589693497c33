/*
 * Both public dialogs differ only in the title they build, and both delegate to
 * PlaylistPickDialog. That dialog lists a create-new row followed by one row per playlist. Each
 * row's tap fires its callback to the caller. Picking a row never closes the dialog by itself, so
 * the caller must hide it after onPick or onCreateNew.
 */
package com.veltetia.player.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textPrimary

/** 把一首歌加入某个歌单，或新建歌单后加入。 */
@Composable
fun AddToPlaylistDialog(
    song: SongEntity,
    playlists: List<PlaylistEntity>,
    onPick: (PlaylistEntity) -> Unit,
    onCreateNew: () -> Unit,
    onDismiss: () -> Unit,
) = PlaylistPickDialog("将「${song.displayTitle}」添加到", playlists, onPick, onCreateNew, onDismiss)

/** 多选歌曲一起加入某个歌单，或新建歌单后加入。 */
@Composable
fun BatchAddToPlaylistDialog(
    songs: List<SongEntity>,
    playlists: List<PlaylistEntity>,
    onPick: (PlaylistEntity) -> Unit,
    onCreateNew: () -> Unit,
    onDismiss: () -> Unit,
) = PlaylistPickDialog("将 ${songs.size} 首歌曲添加到", playlists, onPick, onCreateNew, onDismiss)

/**
 * This is the shared body of both dialogs. Its title is already formatted by the public wrapper.
 */
@Composable
private fun PlaylistPickDialog(
    title: String,
    playlists: List<PlaylistEntity>,
    onPick: (PlaylistEntity) -> Unit,
    onCreateNew: () -> Unit,
    onDismiss: () -> Unit,
) {
    // confirmButton is empty because a choice is made by tapping a row. Only the cancel button and
    // an outside tap reach onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, color = textPrimary, fontSize = 16.sp) },
        text = {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // This row has no key and is placed first, so it stays at the top even when the
                // playlist list is empty.
                item { PickRow("＋ 新建播放列表", glowBlue, onCreateNew) }
                // Keys come from playlist ids, which must be unique within the list. This keeps
                // each row tied to its playlist as the list changes.
                items(playlists, key = { it.id }) { pl -> PickRow(pl.name, textPrimary) { onPick(pl) } }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * This draws one tappable line. maxLines = 1 cuts off long names, and fillMaxWidth lets the whole
 * row width take taps.
 */
@Composable
private fun PickRow(text: String, color: Color, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area is also part of the touch target.
    Text(
        text,
        color = color,
        fontSize = 14.sp,
        maxLines = 1,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 12.dp),
    )
}
