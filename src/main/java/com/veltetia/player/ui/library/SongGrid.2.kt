package com.veltetia.player.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderInfo
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import kotlin.math.roundToInt

private fun ignoreSong1(it: SongEntity) = Unit
private fun ignoreSong2(it: SongEntity) = Unit
private fun ignoreSong3(it: SongEntity) = Unit
private fun ignoreSong4(it: SongEntity) = Unit

private fun readPath(state: MutableState<String?>): String? = state.value

private fun readOffset(state: MutableState<Offset?>): Offset? = state.value

private fun navigateUp(rootPath: String, currentPath: MutableState<String?>) {
    // Requires a non-null current path, or `!!` throws. Reaching the root sets null, so the root
    // view is always stored as null.
    val parent = parentPath(currentPath.value!!)
    setPath(currentPath, if (parent == rootPath) null else parent)
}

private fun playListFor(
    searchActive: Boolean,
    groupByFolder: Boolean,
    songs: List<SongEntity>,
    onSongClick: (List<SongEntity>, Int) -> Unit,
    currentPath: MutableState<String?>,
    rootPath: String,
    song: SongEntity,
) {
    // Inside a folder view, play only the songs below the given folder.
    val playList = if (!searchActive && groupByFolder && currentPath.value != null) {
        // Blank paths are dropped. The "/" suffix keeps a sibling such as "/music2" from matching
        // root "/music", while "/music/a/x.mp3" still matches.
        songs.filter { it.dataPath.isNotBlank() && (it.dataPath == rootPath || parentPath(it.dataPath) == rootPath || parentPath(it.dataPath).startsWith(rootPath + "/")) }
    } else songs
    // indexOf relies on SongEntity equality. A song missing from the filtered list plays nothing
    // rather than a wrong index.
    val playIndex = playList.indexOf(song)
    if (playIndex >= 0) onSongClick(playList, playIndex)
}

private fun navigateUpOrClear(rootPath: String, currentPath: MutableState<String?>) {
    // A null path stays null, and a parent equal to the root also becomes null.
    setPath(currentPath, currentPath.value?.let { parentPath(currentPath.value!!).takeIf { p -> p != rootPath } })
}

private fun openFolder(currentFolder: MutableState<String?>, folder: FolderInfo) {
    setPath(currentFolder, folder.path)
}

private fun playFromSong(
    searchActive: Boolean,
    groupByFolder: Boolean,
    songs: List<SongEntity>,
    onSongClick: (List<SongEntity>, Int) -> Unit,
    currentPath: MutableState<String?>,
    rootPath: String,
    song: SongEntity,
) {
    playListFor(searchActive, groupByFolder, songs, onSongClick, currentPath, rootPath, song)
}

private fun updateDragOffset(
    fabDraggable: Boolean,
    dragOffset: MutableState<Offset?>,
    offset: Offset,
) {
    // When the button is not draggable, new offsets are ignored and the stored offset is kept.
    if (fabDraggable) setDragOffset(dragOffset, offset)
}

/**
 * roundToInt throws on a NaN coordinate.
 */
private fun Density.offsetToIntOffset(offset: Offset): IntOffset = IntOffset(offset.x.roundToInt(), offset.y.roundToInt())

private fun clearDragOffset(state: MutableState<Offset?>) {
    setDragOffset(state, null)
}

@Composable
private fun songMenuItems(
    onAddSongs: () -> Unit,
    onAddFolder: () -> Unit,
    dragOffset: MutableState<Offset?>
) {
    Column(
        modifier = Modifier
            .width(168.dp)
            .glassSurface(RoundedCornerShape(14.dp), blurRadius = 16.dp)
            .padding(vertical = 4.dp)
    ) {
        PopupMenuItem("添加文件（可多选）") { clearDragOffset(dragOffset); onAddSongs() }
        PopupMenuItem("添加整个文件夹") { clearDragOffset(dragOffset); onAddFolder() }
    }
}

@Composable
private fun PopupMenuItem(text: String, onClick: () -> Unit) {
    Text(text, color = textPrimary, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp))
}

/**
 * Returns the whole string when it has no '/', so "/a/b/c.mp3" gives "/a/b" and "c.mp3" stays
 * "c.mp3".
 */
private fun parentPath(path: String): String = path.substringBeforeLast('/')

@Composable
private fun FolderBreadcrumb(
    rootPath: String,
    currentPath: String?,
    onUp: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(34.dp).padding(start = 8.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (currentPath != null) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回上一级", tint = glowBlue,
                modifier = Modifier.size(26.dp).clip(RoundedCornerShape(50)).clickable(onClick = onUp).padding(3.dp))
            Spacer(Modifier.width(6.dp))
        }
        // Blank or numeric volume names and the emulated root are shown as internal storage.
        val rootName = rootPath.substringAfterLast('/').let { if (it.isBlank() || it.all { c -> c.isDigit() } || it == "emulated") "内部存储" else it }
        // Shows the path relative to the root, so "/root/a/b" shows as "a/b". A path outside the
        // root is shown whole, and a blank remainder falls back to the root name.
        val label = if (currentPath != null) currentPath.removePrefix("$rootPath/").ifBlank { rootName } else rootName
        Text(label, color = textSecondary, fontSize = 12.sp, maxLines = 1)
    }
}
