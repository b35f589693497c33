package com.veltetia.player.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderTree
import com.veltetia.player.ui.components.BatchMenuSpec
import com.veltetia.player.ui.theme.ColorAccent
import com.veltetia.player.ui.theme.LocalExtendedColors
import com.veltetia.player.ui.theme.TextHint

import kotlin.math.roundToInt

@Composable
fun SongGrid(
    songs: List<SongEntity>,
    currentMediaId: String?,
    inPlaylist: Boolean,
    searching: Boolean,
    // Start playback from one song plus the full set it should continue through.
    onPlaySongs: (items: List<SongEntity>, startIndex: Int) -> Unit,
    onAddToPlaylist: (SongEntity) -> Unit,
    onRename: (SongEntity) -> Unit,
    onRemove: (SongEntity) -> Unit,
    onDelete: (SongEntity) -> Unit,
    onClipSong: (SongEntity) -> Unit,
    onShareSong: (SongEntity) -> Unit,
    onBackupSong: (SongEntity) -> Unit,
    onSyncLocalSong: (SongEntity) -> Unit,
    onReorder: (List<Long>) -> Unit,
    onDoubleClickBlank: () -> Unit,
    // Actions of the blank-space add menu.
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    modifier: Modifier = Modifier,
    // Portrait shows two cards; wide mode keeps the denser four-column grid.
    portrait: Boolean = false,
    allowReorder: Boolean = true,
    selection: Set<Long> = emptySet(),
    selectionMode: Boolean = false,
    batch: BatchMenuSpec? = null,
    audioSeparatePoints: Int? = null,
    onToggleSelection: (SongEntity) -> Unit = {},
    onCheckHealth: (SongEntity) -> Unit = {},
    onVocalRemoval: (SongEntity) -> Unit = {},
    onEnterSelection: (SongEntity) -> Unit = {},
    playlistName: String? = null,
) {
    // Folder grouping shows only inside the full library. Search stays flat,
    // and playlists remain manual.
    val treeRoot = remember(songs) { FolderTree.commonRoot(songs) }
    // null = the tree root.
    var currentFolder by remember { mutableStateOf<String?>(null) }
    // Pointer position of the blank-space add menu; null hides it.
    var menuAnchor by remember { mutableStateOf<Offset?>(null) }
    // When the songs no longer share a common root, drop the open folder so a stale path does not
    // survive into a later tree.
    LaunchedEffect(treeRoot) { if (treeRoot == null) currentFolder = null }

    // Folders are browsed only in the plain library view.
    val browsingFolders = !inPlaylist && !searching && treeRoot != null
    // At the top level this falls back to the tree root. Outside plain library browsing it stays
    // null, which selects the flat list below.
    val folder = if (browsingFolders) currentFolder ?: treeRoot else null
    BackHandler(enabled = browsingFolders && currentFolder != null) {
        // Guards the nullable read. The handler is only enabled while a folder is open.
        val path = currentFolder ?: return@BackHandler
        val parent = path.substringBeforeLast('/')
        // Moves up one level. A parent at or above the root maps to null (the root level). With
        // root "/music", "/music/a/b" goes to "/music/a", and "/music/a" gives parent "/music",
        // which equals the root, so it becomes null.
        currentFolder = if (treeRoot == null || parent == treeRoot || parent.length <= treeRoot.length) null else parent
    }

    val items = if (folder != null) {
        FolderTree.contentsOf(songs, folder).let { level ->
            buildList {
                // Subfolders come before songs at every level.
                level.subFolders.forEach { add(GridEntry.FolderEntry(it)) }
                // Same condition as the playback queue below. Keep both in step so the tapped
                // index matches.
                if (currentFolder == null) {
                    // Imported files always live at the root level.
                    FolderTree.importedAtRoot(songs).forEach { add(GridEntry.SongEntry(it)) }
                }
                level.songs.forEach { add(GridEntry.SongEntry(it)) }
            }
        }
    } else {
        // Flat list in playlists and search results.
        songs.map { GridEntry.SongEntry(it) }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Breadcrumb of the open folder.
        if (browsingFolders) {
            // browsingFolders already requires treeRoot to be non-null.
            FolderBreadcrumb(
                root = treeRoot!!,
                current = currentFolder,
                onOpen = {
                    val parent = currentFolder?.substringBeforeLast('/')
                    currentFolder = if (parent == null || parent.length <= treeRoot.length) null else parent
                },
            )
        }
        // The grid takes the remaining height.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The grid is still composed below when empty, so double-taps on blank space keep
            // reaching it. The hint sits beneath the grid in the Box.
            if (items.isEmpty()) {
                Text(
                    when {
                        // Mentions double-tap because the blank-space menu opens only in
                        // playlists.
                        inPlaylist -> "这个列表还是空的，双击空白处即可添加音乐文件或文件夹"
                        searching -> "没有找到匹配的歌曲"
                        else -> "没有找到音乐，请确认已授权并点击右上角刷新"
                    },
                    color = TextHint,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp),
                )
            }
            // Manual reordering only in playlists outside search.
            val draggable = inPlaylist && !searching
            // A song's position in the list maps to row and column by this count, e.g. index 5 is
            // row 1, column 1 with four columns.
            val columns = if (portrait) 2 else 4
            DraggableGrid(
                items = items,
                currentId = currentMediaId,
                draggable = draggable,
                columns = columns,
                showEqualizerAlways = portrait,
                onFolderOpen = { currentFolder = it.path },
                // Play the tapped song within the open folder level.
                onPlay = { song ->
                    val queue = if (browsingFolders && !searching && folder != null) {
                        // Rebuilds the same song order the grid shows for this level, so
                        // startIndex lines up with what the user sees. Imported songs come first,
                        // only at the root level.
                        val level = FolderTree.contentsOf(songs, folder).songs
                        if (currentFolder == null) FolderTree.importedAtRoot(songs) + level else level
                    } else {
                        // Flat views queue the whole list as given.
                        songs
                    }
                    onPlaySongs(queue, queue.indexOf(song).coerceAtLeast(0))
                },
                onAddToPlaylist = onAddToPlaylist,
                onRename = onRename,
                onRemove = onRemove,
                onDelete = onDelete,
                onClipSong = onClipSong,
                onShareSong = onShareSong,
                onBackupSong = onBackupSong,
                onSyncLocalSong = onSyncLocalSong,
                onMove = onReorder,
                onBlankDoubleTap = { position -> if (inPlaylist) menuAnchor = position },
                allowReorder = allowReorder,
                modifier = Modifier.fillMaxSize(),
                selection = selection,
                selectionMode = selectionMode,
                batch = batch,
                audioSeparatePoints = audioSeparatePoints,
                onToggleSelection = onToggleSelection,
                onCheckHealth = onCheckHealth,
                onVocalRemoval = onVocalRemoval,
                onEnterSelection = onEnterSelection,
                reorderLocked = !inPlaylist || searching || !allowReorder,
                playlistName = playlistName,
            )
            // Start the menu from the clicked coordinates and dismiss via an outside tap.
            menuAnchor?.let { anchor ->
                Box(Modifier.offset { IntOffset(anchor.x.roundToInt(), anchor.y.roundToInt()) }) {
                    // The offset Box places the popup at the pointer. focusable lets an outside
                    // tap or back press dismiss it through onDismissRequest.
                    Popup(
                        onDismissRequest = { menuAnchor = null },
                        properties = PopupProperties(focusable = true),
                    ) {
                        Column(
                            Modifier
                                .width(168.dp)
                                .clip(RoundedCornerShape(20.dp))
                                .background(LocalExtendedColors.current.overlay)
                                .padding(6.dp),
                        ) {
                            // The menu is closed before the action runs, so it does not stay open
                            // over whatever the action shows.
                            PopupItem("添加音乐文件") { menuAnchor = null; onAddFiles() }
                            PopupItem("添加文件夹") { menuAnchor = null; onAddFolder() }
                        }
                    }
                }
            }
        }
    }
}

// Header line for the open folder.
@Composable
private fun FolderBreadcrumb(root: String?, current: String?, onOpen: () -> Unit) {
    // Path of the open folder relative to the root. With root "/music" and current "/music/a", rel
    // is "/a". At the root level it is "/".
    val rel = if (root != null && current != null) current.removePrefix(root) else "/"
    val text = "已将此文件夹打开到全部 / 专辑 / 艺术家 / 音乐文件夹里$rel 文件夹下。请将目标分类浏览页翻到对应页面，点击“添加文件夹”即可把整个文件夹加入该分类。"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(72.dp)
            .clickable(onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            Icons.Default.FolderOpen,
            contentDescription = "返回上一级",
            tint = ColorAccent,
            modifier = Modifier.size(22.dp),
        )
        // ContentOrRtl lets the text's own content decide its direction, falling back to
        // right-to-left.
        Text(
            text,
            color = ColorAccent,
            fontSize = 12.sp,
            lineHeight = 15.sp,
            // Limited to two lines.
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = TextStyle(textDirection = TextDirection.ContentOrRtl),
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}
