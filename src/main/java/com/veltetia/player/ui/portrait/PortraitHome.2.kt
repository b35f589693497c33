package com.veltetia.player.ui.portrait

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.components.BatchActions
import com.veltetia.player.ui.theme.cardBlueBottom
import com.veltetia.player.ui.theme.cardBlueTop
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textPrimary

// Action handlers for the home screen and the portrait top bar composable.

private fun ignoreSong(it: SongEntity) {}

private fun ignorePlaylist(it: PlaylistEntity) {}

private fun checkSelectedHealthFor(model: AppViewModel, actions: BatchActions) {
    // toList() passes a snapshot of the selection, so later changes to the selection do not alter
    // the list the model receives.
    model.checkSelectedHealth(actions.selection.toList())
}

private fun moveSelectionToFront(model: AppViewModel, actions: BatchActions) {
    // Both move helpers act on the current list and differ only in the target, FRONT here and BACK
    // below.
    model.batchMoveInCurrentList(actions.selection.toList(), AppViewModel.BatchMoveTarget.FRONT)
}

private fun moveSelectionToBack(model: AppViewModel, actions: BatchActions) {
    model.batchMoveInCurrentList(actions.selection.toList(), AppViewModel.BatchMoveTarget.BACK)
}

private fun doNothing() {}

private fun deletePlaylistFor(model: AppViewModel, it: PlaylistEntity) {
    model.deletePlaylist(it.id)
}

/**
 * The sort index is passed through unchanged, with no range check here.
 */
private fun setPlaylistSortFor(model: AppViewModel, playlist: PlaylistEntity, i: Int) {
    model.setPlaylistSort(playlist.id, i)
}

private fun checkPlaylistHealthFor(model: AppViewModel, it: PlaylistEntity) {
    model.checkPlaylistHealth(it.id)
}

private fun removeSongFromCurrent(model: AppViewModel, it: SongEntity) {
    model.removeFromCurrentPlaylist(it.id)
}

private fun toggleSongSelection(model: AppViewModel, it: SongEntity) {
    model.toggleSelection(it.id)
}

private fun checkSongHealth(model: AppViewModel, it: SongEntity) {
    model.checkSingleHealth(it.id)
}

private fun enterSelectionFor(model: AppViewModel, it: SongEntity) {
    model.enterSelectionMode(it.id)
}

@Composable
private fun PortraitTopBar(
    onRefresh: () -> Unit,
    onSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    isLoggedIn: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .glassSurface(
                RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomEnd = 16.dp, bottomStart = 16.dp),
                elevation = 10.dp
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(34.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(brush = Brush.verticalGradient(listOf(cardBlueTop, cardBlueBottom))),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(com.veltetia.player.R.mipmap.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
        }
        Spacer(Modifier.width(8.dp))
        // A single line keeps the title from wrapping past the fixed 56dp bar height.
        Text("知予播放器", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The weighted spacer takes all free width, pushing the three buttons to the right end.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onRefresh, modifier = Modifier.size(40.dp)) {
            topBarRefreshIcon()
        }
        IconButton(onClick = onSettings, modifier = Modifier.size(40.dp)) {
            topBarSettingsIcon()
        }
        IconButton(onClick = onOpenAccount, modifier = Modifier.size(40.dp)) {
            Icon(
                imageVector = Icons.Filled.AccountCircle,
                contentDescription = if (isLoggedIn) "我的账号" else "登录",
                modifier = Modifier.size(24.dp),
                tint = glowBlue
            )
        }
    }
}
