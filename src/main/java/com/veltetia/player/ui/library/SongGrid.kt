/*
 * Shows a song collection as cards or list rows: in the plain library it browses a folder tree
 * under the songs' common root, and in playlists and search it shows the flat list. SongGrid keeps
 * the open folder path and the anchor of the blank-space add menu as remembered state, builds the
 * entries for the current level and hands them to DraggableGrid. DraggableGrid lays the entries
 * out as a lazy grid or a lazy column and, in playlists outside search, lets a song be dragged to
 * a new position through shared drag state. SongCard and FolderCard draw the cells, taking their
 * sizes and visible fields from SettingsStore.
 */
package com.veltetia.player.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderInfo
import com.veltetia.player.data.media.FolderTree
import com.veltetia.player.data.media.SongHealth
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.player.isTrimmedPlayback
import com.veltetia.player.ui.components.BatchMenuSpec
import com.veltetia.player.ui.clip.PitchLabel
import com.veltetia.player.ui.components.SongCardMenu
import com.veltetia.player.ui.theme.CardBlueBottomInactive
import com.veltetia.player.ui.theme.CardBlueTopInactive
import com.veltetia.player.ui.theme.GlowBlue
import com.veltetia.player.ui.theme.RowHoverBorderColor
import com.veltetia.player.ui.theme.RowHoverGlowColor
import com.veltetia.player.ui.theme.TextHint
import com.veltetia.player.ui.theme.TextPrimary
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.cardBlueBottomInactive
import com.veltetia.player.ui.theme.cardBlueTopInactive
import com.veltetia.player.ui.theme.dangerColor
import com.veltetia.player.ui.theme.glassBorderColor
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.rowHoverBorderColor
import com.veltetia.player.ui.theme.rowHoverGlowColor
import com.veltetia.player.ui.theme.rowSelectedBorderColor
import com.veltetia.player.ui.theme.rowSelectedBrush
import com.veltetia.player.ui.theme.rowSelectedGlowColor
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.ui.theme.topHighlight
import com.veltetia.player.util.formatDuration

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Entry point of the song area. It works out which folder level is open, turns it into folder and
 * song entries, and wires taps, playback, selection and the add menu to the caller's callbacks;
 * reordering is reported through onReorder as a list of song ids.
 */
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
    // The list form (SongList): one row per song, sized by the list settings.
    listForm: Boolean = false,
) {
    // Folder grouping shows only inside the full library. Search stays flat,
    // and playlists remain manual.
    val treeRoot = remember(songs) { FolderTree.commonRoot(songs) }
    // null = the tree root.
    val currentPath = remember { mutableStateOf<String?>(null) }
    // Delegates to the same MutableState as currentPath, so writes through the helpers below and
    // reads through this property see one value.
    var currentFolder by currentPath
    // Pointer position of the blank-space add menu; null hides it.
    val addMenuAnchor = remember { mutableStateOf<Offset?>(null) }
    // When the songs no longer share a common root, or the open folder lies outside the new one,
    // drop the open folder so a stale path does not survive into a later tree.
    LaunchedEffect(treeRoot) { if (treeRoot == null || currentFolder?.startsWith("$treeRoot/") == false) currentFolder = null }

    // Folders are browsed only in the plain library view.
    val browsingFolders = !inPlaylist && !searching && treeRoot != null
    // The level to list: the open folder, or the common root when none is open; null in playlists
    // and search, which switches to the flat list.
    val folder = if (browsingFolders) currentFolder ?: treeRoot else null
    // Back steps one folder up, and it is enabled only while a sub-folder is open, so at the root
    // level Back falls through to the next handler.
    BackHandler(enabled = browsingFolders && currentFolder != null) {
        // Re-reads the state in case it was cleared between composition and the back press.
        val path = currentFolder ?: return@BackHandler
        val parent = path.substringBeforeLast('/')
        // With root "/a", an open "/a/b/c" goes back to "/a/b", and an open "/a/b" has parent
        // "/a", equal to the root, so the path becomes null and the root level shows again; a
        // parent no longer than the root also resets to null.
        currentFolder = if (treeRoot == null || parent == treeRoot || parent.length <= treeRoot.length) null else parent
    }

    // The folder level lists its sub-folders first, then its songs; the flat branch wraps each
    // song unchanged.
    val items = if (folder != null) {
        FolderTree.contentsOf(songs, folder).let { level ->
            buildList<GridEntry> {
                // Sub-folders come from FolderTree in the order it returns them.
                level.subFolders.forEach { add(GridEntry.FolderEntry(it)) }
                // currentFolder is null only at the top level, so the imported songs are added
                // once, ahead of the root folder's own songs.
                if (currentFolder == null) {
                    // Imported files always live at the root level.
                    FolderTree.importedAtRoot(songs).forEach { add(GridEntry.SongEntry(it)) }
                }
                // Songs inside the shown level follow the folder entries and, at the top level,
                // the imported songs.
                level.songs.forEach { add(GridEntry.SongEntry(it)) }
            }
        }
    } else {
        // Flat list in playlists and search results.
        songs.map { GridEntry.SongEntry(it) }
    }

    // The breadcrumb row sits above the grid, and the grid gets the rest of the height through
    // weight.
    Column(modifier = modifier.fillMaxSize()) {
        // Breadcrumb of the open folder.
        if (browsingFolders) {
            // treeRoot is non-null here because browsingFolders requires it.
            FolderBreadcrumb(
                rootPath = treeRoot!!,
                currentPath = readPath(currentPath),
                onUp = { navigateUpOrClear(treeRoot, currentPath) },
            )
        }
        // The grid takes the remaining height.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The empty message is drawn first, so the grid is laid over it and still gets
            // double-taps on the blank area, which the playlist message asks for.
            if (items.isEmpty()) {
                Text(
                    when {
                        // A playlist is always checked before search, so an empty search inside a
                        // playlist shows the playlist message.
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
            // Only the grid form uses the column count; the list form ignores it.
            val columns = if (portrait) 2 else 4
            // Folder taps write the new path into the shared state, and the entries are rebuilt on
            // the next composition.
            DraggableGrid(
                entries = items,
                currentMediaId = currentMediaId,
                dragEnabled = draggable,
                columns = columns,
                portrait = portrait,
                onFolderOpen = { openFolder(currentPath, it) },
                // Play the tapped song within the open folder level.
                onSongPlay = { song ->
                    val queue = if (browsingFolders && !searching && folder != null) {
                        // The queue is built the same way as the shown level: imported songs, then
                        // the folder's songs, only at the top level, so indexOf below finds the
                        // tapped song at the index it had on screen among the songs.
                        val level = FolderTree.contentsOf(songs, folder).songs
                        if (currentFolder == null) FolderTree.importedAtRoot(songs) + level else level
                    } else {
                        // Playlists and search play the whole given list, in the given order.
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
                onReorder = onReorder,
                onDoubleClickBlank = { position -> openAddMenu(inPlaylist, addMenuAnchor, position) },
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
                // Long press selects where it cannot start a drag.
                canLongPressSelect = !inPlaylist || searching || !allowReorder,
                playlistName = playlistName,
                listForm = listForm,
            )
            // Start the menu from the clicked coordinates and dismiss via an outside tap.
            readAddMenuAnchor(addMenuAnchor)?.let { anchor ->
                Box(Modifier.offset { offsetToIntOffset(anchor) }) {
                    // The Box offset places the popup origin at the double-tap position inside the
                    // grid, and the popup opens from that point.
                    Popup(
                        onDismissRequest = { closeAddMenu(addMenuAnchor) },
                        properties = PopupProperties(focusable = true),
                    ) {
                        // The menu items get the anchor state so they can close the popup before
                        // running their action.
                        AddMenuItems(onAddFiles, onAddFolder, addMenuAnchor)
                    }
                }
            }
        }
    }
}

/**
 * A write here causes recomposition of the composables that read the path, so the grid, breadcrumb
 * and back handler switch level together.
 */
private fun setPath(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Setting a non-null offset shows the add menu, and null removes the popup.
 */
private fun setAddMenuAnchor(state: MutableState<Offset?>, value: Offset?) {
    state.value = value
}

/**
 * Passes the current path to the breadcrumb, which shows the back arrow only when it is non-null.
 */
private fun readPath(state: MutableState<String?>): String? = state.value

private fun readAddMenuAnchor(state: MutableState<Offset?>): Offset? = state.value

/**
 * Moves the breadcrumb one level up: with root "/a" and open "/a/b/c" it opens "/a/b", and from
 * "/a/b" the parent equals the root, so the path becomes null.
 */
private fun navigateUpOrClear(rootPath: String, currentPath: MutableState<String?>) {
    setPath(currentPath, currentPath.value?.let { parentPath(it).takeIf { p -> p != rootPath } })
}

/**
 * Stores the folder's full path, which later feeds FolderTree.contentsOf and the breadcrumb label.
 */
private fun openFolder(currentFolder: MutableState<String?>, folder: FolderInfo) {
    setPath(currentFolder, folder.path)
}

private fun openAddMenu(
    inPlaylist: Boolean,
    addMenuAnchor: MutableState<Offset?>,
    offset: Offset,
) {
    // Outside a playlist the double-tap opens no menu, and the stored anchor is kept.
    if (inPlaylist) setAddMenuAnchor(addMenuAnchor, offset)
}

/**
 * Rounds each axis to the nearest pixel, so (12.6, 40.4) becomes IntOffset(13, 40).
 */
private fun offsetToIntOffset(offset: Offset): IntOffset = IntOffset(offset.x.roundToInt(), offset.y.roundToInt())

/**
 * Clearing the anchor makes readAddMenuAnchor return null, which drops the popup from composition.
 */
private fun closeAddMenu(state: MutableState<Offset?>) {
    setAddMenuAnchor(state, null)
}

/**
 * Content of the add menu: two fixed-width items on a glass surface.
 */
@Composable
private fun AddMenuItems(
    onAddSongs: () -> Unit,
    onAddFolder: () -> Unit,
    addMenuAnchor: MutableState<Offset?>
) {
    // Fixed at 168dp so the popup size does not depend on the item text.
    Column(
        modifier = Modifier
            .width(168.dp)
            .glassSurface(RoundedCornerShape(14.dp))
            .padding(vertical = 4.dp)
    ) {
        // The anchor is cleared before the callback, so the popup is already gone when the file
        // picker or other action takes over.
        PopupMenuItem("添加文件（可多选）") { closeAddMenu(addMenuAnchor); onAddSongs() }
        PopupMenuItem("添加整个文件夹") { closeAddMenu(addMenuAnchor); onAddFolder() }
    }
}

/**
 * With no '/' in the path, substringBeforeLast returns the whole string unchanged.
 */
private fun parentPath(path: String): String = path.substringBeforeLast('/')

/**
 * A full-width clickable text row, so the whole row width is the tap target.
 */
@Composable
private fun PopupMenuItem(text: String, onClick: () -> Unit) {
    Text(text, color = textPrimary, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp))
}

/**
 * One-line header that names the open folder relative to the root and offers a back arrow when a
 * sub-folder is open.
 */
@Composable
private fun FolderBreadcrumb(
    rootPath: String,
    currentPath: String?,
    onUp: () -> Unit
) {
    // Fixed at 34dp high so the grid below does not shift when the back arrow appears or goes.
    Row(
        modifier = Modifier.fillMaxWidth().height(34.dp).padding(start = 8.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // At the root level there is no arrow, and the label starts at the row's padding.
        if (currentPath != null) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回上一级", tint = glowBlue,
                modifier = Modifier.size(26.dp).clip(RoundedCornerShape(50)).clickable(onClick = onUp).padding(3.dp))
            Spacer(Modifier.width(6.dp))
        }
        // Blank or numeric volume names and the emulated root are shown as internal storage.
        val rootName = rootPath.substringAfterLast('/').let { if (it.isBlank() || it.all { c -> c.isDigit() } || it == "emulated") "内部存储" else it }
        // Open "/r/Music/Pop" under root "/r" shows "Music/Pop"; if removing the prefix leaves a
        // blank string the root name is used.
        val label = if (currentPath != null) currentPath.removePrefix("$rootPath/").ifBlank { rootName } else rootName
        Text(label, color = textSecondary, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * Lays out folder and song entries as a lazy grid or, in list form, a lazy column, and runs card
 * reordering. Drag state lives in the remembered values below and is shared with the per-song drag
 * handlers; the order shown prefers the in-progress drag order, then an order pinned after a drop,
 * then the incoming order.
 */
@Composable
private fun DraggableGrid(
    entries: List<GridEntry>,
    currentMediaId: String?,
    dragEnabled: Boolean,
    columns: Int,
    portrait: Boolean,
    onFolderOpen: (FolderInfo) -> Unit,
    onSongPlay: (SongEntity) -> Unit,
    onAddToPlaylist: (SongEntity) -> Unit,
    onRename: (SongEntity) -> Unit,
    onRemove: (SongEntity) -> Unit,
    onDelete: (SongEntity) -> Unit,
    onClipSong: (SongEntity) -> Unit,
    onShareSong: (SongEntity) -> Unit,
    onBackupSong: (SongEntity) -> Unit,
    onSyncLocalSong: (SongEntity) -> Unit,
    onReorder: (List<Long>) -> Unit,
    onDoubleClickBlank: (Offset) -> Unit,
    allowReorder: Boolean = true,
    modifier: Modifier = Modifier,
    selection: Set<Long> = emptySet(),
    selectionMode: Boolean = false,
    batch: BatchMenuSpec? = null,
    audioSeparatePoints: Int? = null,
    onToggleSelection: (SongEntity) -> Unit = {},
    onCheckHealth: (SongEntity) -> Unit = {},
    onVocalRemoval: (SongEntity) -> Unit = {},
    onEnterSelection: (SongEntity) -> Unit = {},
    canLongPressSelect: Boolean = true,
    playlistName: String? = null,
    listForm: Boolean = false,
) {
    // The grid form scrolls with this state, and the drag overlay reads its layout info to find
    // the dragged card's size.
    val gridState = rememberLazyGridState()
    // The list form's state, given to the list drag handler in place of the grid state.
    val listState = rememberLazyListState()
    val density = LocalDensity.current
    // Id of the song being dragged; 0L means no drag is in progress.
    val draggingId = remember { mutableStateOf(0L) }
    // The pointer in the grid's coordinates while a card is dragged; the list form tracks only its height.
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    // Vertical pointer position used only by the list-form drag handler.
    val pointerY = remember { mutableStateOf(0f) }
    // Order written by the drag handlers during a drag; while non-null it wins over every other
    // order.
    val pendingOrder = remember { mutableStateOf<List<Long>?>(null) }
    // Order kept after a drop so the cards do not jump back while the new order has not yet
    // arrived in songs.
    val pinnedIds = remember { mutableStateOf<List<Long>?>(null) }
    // Only song entries take part in ordering; folders stay ahead of them.
    val songEntries = entries.filterIsInstance<GridEntry.SongEntry>()
    val songIds = songEntries.map { it.song.id }
    // Example: songs [1, 2, 3] with pinned [2, 1, 3] and no pending order shows 2, 1, 3 until the
    // effect below clears the pin.
    val displayIds = pendingOrder.value ?: pinnedIds.value ?: songIds
    // Runs whenever the incoming ids change, and clears the pinned order only when no drag is
    // active.
    LaunchedEffect(songIds) {
        val pinned = pinnedIds.value
        // The pin is dropped once the source order matches it, e.g. pinned [2, 1, 3] and new
        // songIds [2, 1, 3], or when the count changed, e.g. a song was removed, so a stale order
        // cannot hide songs.
        if (pinned != null && draggingId.value == 0L &&
            (pinned == songIds || pinned.size != songIds.size)
        ) {
            pinnedIds.value = null
        }
    }
    // Drag handlers are attached only when both the playlist context and the caller's permission
    // allow it.
    val reorderActive = dragEnabled && allowReorder
    // 拖拽开关打开时，监听网格空白处的双击
    val pointerMod = if (dragEnabled) {
        // The Unit key keeps one tap detector for the life of this composable instead of
        // restarting it on recomposition.
        Modifier.pointerInput(Unit) {
            detectTapGestures(onDoubleTap = { offset -> onDoubleClickBlank(offset) })
        }
    } else Modifier
    // Folders come first, then the songs in their current order
    // With duplicate ids, associateBy keeps the last entry for each id.
    val byId = songEntries.associateBy { it.song.id }
    // Ids with no matching song, such as one left in a pending order after removal, are skipped by
    // mapNotNull.
    val shown = entries.filterIsInstance<GridEntry.FolderEntry>() + displayIds.mapNotNull { byId[it] }
    // A drag starts from the order shown before it, so the drag handlers restart when that changes.
    val baseIds = pinnedIds.value ?: songIds
    // Read on every composition; it sizes the drop slot in list form, matching SongCard's list-row
    // height.
    val rowHeight = SettingsStore.get(LocalContext.current).listRowHeight

    // One song cell of either form. The song being dragged is replaced by a drop slot.
    val songCell: @Composable (SongEntity) -> Unit = { song ->
        val dragHandler = remember(song.id, baseIds, listForm) {
            // A new handler is created when the song, the base order or the form changes, and it
            // receives the shared drag states plus the callbacks for reporting the new order.
            if (listForm) {
                // The list handler gets pointerY, while the grid handler below gets the 2D
                // dragOffset.
                DraggableListPointerHandler(listState, song, baseIds, draggingId, pointerY, pendingOrder, songIds, onReorder, pinnedIds)
            } else {
                // The grid handler is given gridState, the same state the overlay reads to size
                // the dragged card.
                SongGridDragHandler(gridState, song, baseIds, draggingId, dragOffset, pendingOrder, songIds, onReorder, pinnedIds)
            }
        }
        Box(if (reorderActive) Modifier.pointerInput(song.id, baseIds, dragHandler) else Modifier) {
            // While a song is dragged its own cell stays in the layout as a placeholder, so the
            // other cells keep their positions around it.
            if (song.id == draggingId.value) {
                // The slot gets the 1-based position of the song in the shown order, e.g. third in
                // displayIds gives 3.
                ReorderDropSlot(
                    displayIds.indexOf(song.id) + 1,
                    Modifier.fillMaxWidth().height(if (portrait) 140.dp else if (listForm) rowHeight.dp else 78.dp),
                    portrait,
                )
            } else {
                // Selection is by song id, so the same song shows as selected wherever it appears.
                val selected = song.id in selection
                // In selection mode a tap toggles selection, while the menu's 播放 always
                // opens the song.
                // currentMediaId is held as a String, so the numeric id is compared through toString().
                SongCard(
                    song, song.id.toString() == currentMediaId, dragEnabled, portrait,
                    onRowTap = { if (selectionMode) onToggleSelection(song) else onSongPlay(song) },
                    onPlay = { onSongPlay(song) },
                    onAddToPlaylist = { onAddToPlaylist(song) },
                    onRename = { onRename(song) },
                    onRemove = { onRemove(song) },
                    onDelete = { onDelete(song) },
                    onClip = { onClipSong(song) },
                    onShare = { onShareSong(song) },
                    onBackup = { onBackupSong(song) },
                    onSyncLocal = { onSyncLocalSong(song) },
                    selectionMode = selectionMode,
                    selected = selected,
                    // Long press starts selection with this song, or toggles it once selecting.
                    onLongPressSelect = if (canLongPressSelect) {
                        { if (selectionMode) onToggleSelection(song) else onEnterSelection(song) }
                    } else {
                        // With null, SongCard uses a plain clickable, so a long press is left free
                        // for the drag handler.
                        null
                    },
                    batch = batch,
                    selectedInBatch = selected && selectionMode,
                    audioSeparatePoints = audioSeparatePoints,
                    onCheckHealth = { onCheckHealth(song) },
                    onVocalRemoval = { onVocalRemoval(song) },
                    // The menu's 多选 item leaves selection mode when it is on.
                    onEnterSelection = { if (selectionMode) batch?.onClearSelection?.invoke() else onEnterSelection(song) },
                    playlistName = playlistName,
                    listRow = listForm,
                )
            }
        }
    }

    // The outer box carries the double-tap detector and is the coordinate space for the drag
    // overlay offset.
    Box(modifier = modifier.then(pointerMod), contentAlignment = Alignment.TopStart) {
    // The list form draws no floating card; only the drop slot marks the dragged row.
    if (listForm) {
        // The 44dp end padding matches the portrait grid's end padding.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 44.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Folders and songs are mapped to list rows in the same order as the grid entries.
            val rows = shown.map { e ->
                when (e) {
                    is GridEntry.FolderEntry -> ListEntry.FolderRow(e.info.path, e.info.name, e.info.songCount)
                    is GridEntry.SongEntry -> ListEntry.SongRow(e.song)
                }
            }
            // Stable keys let the lazy column keep row state and move rows instead of recomposing
            // them when the order changes.
            items(rows, key = { it.key }) { row ->
                when (row) {
                    is ListEntry.FolderRow -> FolderInfo(row.path, row.name, row.count).let { FolderCard(it) { onFolderOpen(it) } }
                    is ListEntry.SongRow -> songCell(row.song)
                }
            }
        }
    } else {
    // Cards and gaps are larger in portrait: 12dp spacing there against 8dp in wide mode.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize(),
        state = gridState,
        contentPadding = PaddingValues(
            start = if (portrait) 12.dp else 10.dp, top = 10.dp,
            end = if (portrait) 44.dp else 10.dp, bottom = 10.dp,
        ),
        verticalArrangement = Arrangement.spacedBy(if (portrait) 12.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(if (portrait) 12.dp else 8.dp),
    ) {
        // Keyed entries keep each card's remembered hover and drag state attached to the same song
        // when it moves.
        items(items = shown, key = { it.key }) { entry ->
            when (entry) {
                is GridEntry.FolderEntry -> FolderCard(entry.info, portrait) { onFolderOpen(entry.info) }
                is GridEntry.SongEntry -> songCell(entry.song)
            }
        }
    }
    // 拖动中的歌曲卡片绘制在网格之上
    if (draggingId.value != 0L) {
        // The card is taken from songEntries rather than the shown list, so it can be found
        // whatever order is shown.
        val song = songEntries.firstOrNull { it.song.id == draggingId.value }?.song
        // Only a card currently laid out can be sized; if it has scrolled out of view the overlay
        // is skipped.
        val info = gridState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == draggingId.value }
        // Both lookups must succeed, otherwise nothing is drawn over the grid.
        if (song != null && info != null) {
            // Converts the measured pixel width back to dp so the floating card matches the cell
            // it came from.
            val draggedWidth = with(density) { info.size.width.toDp() }
            // The floating card is drawn after the grid inside the same box, so it sits on top of
            // the cells.
            Box(
                modifier = Modifier
                    // Centred on the pointer.
                    .offset {
                        // Read inside the offset lambda so pointer moves only re-place the card
                        // instead of recomposing it.
                        val p = dragOffset.value
                        // Pointer (300, 200) with a 240×156 px card gives IntOffset(180, 122),
                        // putting the card's centre under the finger.
                        IntOffset(p.x.roundToInt() - info.size.width / 2, p.y.roundToInt() - info.size.height / 2)
                    }
                    .width(draggedWidth)
                    .height(if (portrait) 140.dp else 78.dp)
                    .graphicsLayer { scaleX = 1.04f; scaleY = 1.04f; shadowElevation = 24f },
            ) {
                // Drawn with playing set to true for the highlighted look; the ten empty lambdas
                // fill the tap and menu callbacks, from onRowTap to onSyncLocal, with no actions.
                SongCard(song, true, dragEnabled, portrait, {}, {}, {}, {}, {}, {}, {}, {}, {}, {})
            }
        }
    }
    }
    }
}

// Folder card: glass surface with hover glow and border, showing the folder icon,
// the folder name and its song count in portrait or landscape form.
@Composable
fun FolderCard(info: FolderInfo, portrait: Boolean = false, onClick: () -> Unit) {
    // Same corner radii and heights as SongCard, so folder and song cells line up in the grid.
    val shape = RoundedCornerShape(if (portrait) 14.dp else 12.dp)
    // Shared with clickable so hover events from a mouse or stylus reach isHovered.
    val interactionSource = remember { MutableInteractionSource() }
    // Hover is the only interaction that changes the look; the click uses no indication.
    val isHovered by interactionSource.collectIsHoveredAsState()
    // The glow fades in and out over 240ms instead of switching at once.
    val glowColor by animateColorAsState(
        targetValue = if (isHovered) RowHoverGlowColor else Color.Transparent,
        animationSpec = tween(240),
        label = "folder-glow",
    )
    // Shadow comes before background and border so the glow is drawn outside the card shape, with
    // the card clipped to that shape.
    val cardModifier = Modifier
        .height(if (portrait) 140.dp else 78.dp)
        .shadow(
            elevation = if (isHovered) 10.dp else 0.dp,
            shape = shape,
            clip = true,
            ambientColor = glowColor,
            spotColor = glowColor,
        )
        .background(
            brush = Brush.verticalGradient(
                listOf(CardBlueTopInactive, CardBlueBottomInactive)
            ),
            shape = shape,
        )
        .topHighlight()
        .border(
            width = 1.dp,
            color = if (isHovered)
                RowHoverBorderColor
            else
                GlowBlue.copy(alpha = 0.35f),
            shape = shape,
        )
        .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
        .padding(if (portrait) 12.dp else 10.dp)
    // Padding is applied before the content, so both layouts fill only the inner area.
    Box(modifier = cardModifier, contentAlignment = Alignment.TopStart) {
        // Portrait shows a centred column with the icon above the text; the wide form places the
        // icon beside the text.
        if (portrait) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The icon is decorative, so contentDescription is null and the name text carries
                // the meaning.
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = GlowBlue,
                )
                Spacer(Modifier.height(8.dp))
                // Long folder names are cut after two lines with an ellipsis.
                Text(
                    text = info.name,
                    color = TextPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(4.dp))
                // Song count followed by the unit 首.
                Text(
                    text = "${info.songCount} 首",
                    color = TextSecondary,
                    fontSize = 11.sp,
                )
            }
        } else {
            // Wide form: icon left, name and count stacked to its right.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Slightly smaller than the portrait icon so it fits the 78dp card height.
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = GlowBlue,
                )
                Spacer(Modifier.width(8.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Same two-line limit as in portrait, left-aligned here.
                    Text(
                        text = info.name,
                        color = TextPrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Count line under the name, in the secondary colour.
                    Text(
                        text = "${info.songCount} 首",
                        color = TextSecondary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * 单首歌曲卡片：portrait 为竖向网格卡片，否则为横向单行。
 * 播放中/悬停时带发光阴影，选择模式下右上角显示勾选状态。
 */
@Composable
fun SongCard(
    song: SongEntity,
    playing: Boolean,
    inPlaylist: Boolean,
    portrait: Boolean = false,
    onRowTap: () -> Unit,
    onPlay: () -> Unit,
    onAddToPlaylist: () -> Unit,
    onRename: () -> Unit,
    onRemove: () -> Unit,
    onDelete: () -> Unit,
    onClip: () -> Unit,
    onShare: () -> Unit,
    onBackup: () -> Unit,
    onSyncLocal: () -> Unit,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    onLongPressSelect: (() -> Unit)? = null,
    batch: BatchMenuSpec? = null,
    selectedInBatch: Boolean = false,
    audioSeparatePoints: Int? = null,
    onCheckHealth: (() -> Unit)? = null,
    onVocalRemoval: (() -> Unit)? = null,
    onEnterSelection: (() -> Unit)? = null,
    playlistName: String? = null,
    // A row of the list form: its height and font sizes follow the list settings, the menu sits at
    // the row's end.
    listRow: Boolean = false,
) {
    // The corner radius matches FolderCard's for the same form.
    val shape = RoundedCornerShape(if (portrait) 14.dp else 12.dp)
    // Used by both click modifiers below so hover is tracked in both cases.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Display options such as artist, duration and row height are read from the store on each
    // composition.
    val store = SettingsStore.get(LocalContext.current)
    // Health is parsed from the song's stored value; problem songs are faded and may show a badge.
    val health = SongHealth.parse(song.health)
    val problem = health.isProblem
    // Held as a composable lambda so it can be placed under the icon in cards or at the row end in
    // list rows.
    val menu = @Composable {
        SongCardMenu(
            inPlaylist,
            onPlay,
            onAddToPlaylist,
            onRename,
            onRemove,
            onDelete,
            onClip,
            onShare,
            onBackup,
            onSyncLocal,
            onCheckHealth = onCheckHealth,
            audioSeparatePoints = audioSeparatePoints,
            onVocalRemoval = onVocalRemoval,
            batch = batch,
            selectedInBatch = selectedInBatch,
            onEnterSelection = onEnterSelection,
            inSelectionMode = selectionMode,
        )
    }
    // Playing wins over hover, so a playing card keeps its glow while the pointer passes over it.
    val glow by animateColorAsState(
        targetValue = when {
            playing -> rowSelectedGlowColor
            hovered -> rowHoverGlowColor
            else -> Color.Transparent
        },
        animationSpec = tween(durationMillis = 240),
        label = "card-glow",
    )
    // Order of checks: selected, then playing, then hovered, so a selected card keeps its
    // selection border under the pointer.
    val borderColor = when {
        selected -> rowSelectedBorderColor
        playing -> rowSelectedBorderColor
        hovered -> rowHoverBorderColor
        else -> glassBorderColor
    }
    // Either playing or selected switches the card to the selected brush.
    val brush = if (!playing && !selected) {
        Brush.verticalGradient(listOf(cardBlueTopInactive, cardBlueBottomInactive))
    } else {
        rowSelectedBrush
    }
    Box(
        modifier = Modifier
            .height(if (portrait) 140.dp else if (listRow) store.listRowHeight.dp else 78.dp)
            .graphicsLayer {
                // 有问题且未被选中的歌曲淡化显示
                alpha = if (problem && !selected) 0.55f else 1f
            }
            .shadow(
                elevation = if (playing) 14.dp else if (hovered) 10.dp else 0.dp,
                shape = shape,
                clip = true,
                ambientColor = glow,
                spotColor = glow,
            )
            .background(brush, shape)
            .topHighlight()
            .border(1.dp, borderColor, shape)
            .then(
                if (onLongPressSelect != null) {
                    // With a long-press action, combinedClickable routes a long press to it and a
                    // short tap to onRowTap.
                    Modifier.combinedClickable(
                        interactionSource = interaction,
                        indication = null,
                        onLongClick = onLongPressSelect,
                        onClick = onRowTap,
                    )
                } else {
                    // Without one, only taps are handled here, and a long press stays with the
                    // surrounding drag handler.
                    Modifier.clickable(
                        interactionSource = interaction,
                        indication = null,
                        onClick = onRowTap,
                    )
                }
            )
            .padding(if (portrait) 12.dp else 10.dp),
    ) {
        // The check mark is drawn first and aligned to the top end, over the card's content.
        if (selectionMode) {
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = if (selected) "已选中" else "未选中",
                modifier = Modifier.align(Alignment.TopEnd).size(16.dp),
                tint = if (selected) Color.White else textSecondary,
            )
        }
        // Portrait is checked before listRow, so a portrait card never uses the list settings for
        // its height.
        if (portrait) {
            // The two weighted spacers split the free height, keeping the title block centred
            // vertically.
            Column(modifier = Modifier.fillMaxSize()) {
                // Top line: status icon on the left and the menu pushed to the right edge by the
                // weighted spacer.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = if (playing) Icons.Filled.GraphicEq else Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = if (playing) glowBlue else textSecondary,
                    )
                    Spacer(Modifier.weight(1f))
                    // The card form always has its menu in this top row.
                    menu()
                }
                Spacer(Modifier.weight(1f))
                // The badge shows only when badgeLabel is non-null; MISSING gets dangerColor and
                // other labels a fixed colour.
                health.badgeLabel?.let { label ->
                    CardHealthBadge(
                        label,
                        if (health == SongHealth.MISSING) dangerColor else Color(0xFFFFA726),
                        Modifier.align(Alignment.CenterHorizontally),
                    )
                    // Keeps a small gap between the badge and the title.
                    Spacer(Modifier.height(4.dp))
                }
                // Titles in portrait may take two lines before the ellipsis.
                Text(
                    text = song.displayTitle,
                    modifier = Modifier.fillMaxWidth(),
                    color = if (playing) Color.White else textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                // The artist line is skipped when disabled, blank or equal to the 未知歌手
                // placeholder.
                if (store.listShowArtist && song.artist.isNotBlank() && song.artist != "未知歌手") {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = song.artist,
                        modifier = Modifier.fillMaxWidth(),
                        color = textSecondary,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Pushes the details row towards the bottom edge of the card.
                Spacer(Modifier.weight(1f))
                // Details row: duration, playlist name, trim mark and pitch label.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A zero or negative duration shows 时长未知 instead of a formatted time.
                    if (store.listShowDuration) {
                        Text(
                            text = if (song.duration > 0L) formatDuration(song.duration) else "时长未知",
                            color = textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                    // The playlist name is shown only when the setting is on and a name is given.
                    if (store.listShowPlaylist && !playlistName.isNullOrBlank()) {
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = playlistName,
                            color = textHint,
                            fontSize = 9.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // The scissors icon marks a song that plays only a chosen part.
                    if (song.isTrimmedPlayback()) {
                        Spacer(Modifier.width(4.dp))
                        Icon(
                            imageVector = Icons.Filled.ContentCut,
                            contentDescription = "已选取播放片段",
                            modifier = Modifier.size(11.dp),
                            tint = glowBlue,
                        )
                    }
                    // Always placed last in the details row; what it shows is decided by
                    // PitchLabel for this song id.
                    PitchLabel(song.id)
                }
            }
        } else {
            // Wide card and list row share this layout: icon column, text column, and the menu at
            // the end only for list rows.
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the wide card the menu sits under the icon.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        imageVector = if (playing) Icons.Filled.GraphicEq else Icons.Filled.MusicNote,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = if (playing) glowBlue else textSecondary,
                    )
                    // List rows skip it here because they place it at the row's end.
                    if (!listRow) {
                        Spacer(Modifier.height(2.dp))
                        menu()
                    }
                }
                Spacer(Modifier.width(8.dp))
                // The list row's lines follow the 备注字号 and 歌名字号 settings.
                val small = if (listRow) store.listSongFontSize.sp else 10.sp
                // The weighted text column takes the width left beside the icon and the trailing
                // menu.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight with fill = false lets a short title stay narrow, so the badge
                        // follows right after it.
                        Text(
                            text = song.displayTitle,
                            modifier = Modifier.weight(1f, fill = false),
                            color = if (playing) Color.White else textPrimary,
                            fontSize = if (listRow) store.listRemarkFontSize.sp else 13.sp,
                            fontWeight = if (playing) FontWeight.Bold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // The badge follows the title on the same line, with the same colour rule
                        // as in portrait.
                        health.badgeLabel?.let { label ->
                            Spacer(Modifier.width(5.dp))
                            CardHealthBadge(
                                label,
                                if (health == SongHealth.MISSING) dangerColor else Color(0xFFFFA726),
                            )
                        }
                    }
                    // Small fixed gap between the title line and the details line.
                    Spacer(Modifier.height(3.dp))
                    // Subtitle, duration, date, playlist name, trim mark and pitch label share one
                    // line.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // 副标题优先显示歌手，否则退回专辑
                        val subtitle = buildString {
                            if (store.listShowArtist && song.artist.isNotBlank() && song.artist != "未知歌手") {
                                append(song.artist)
                            } else if (store.listShowAlbum && song.album.isNotBlank() && song.album != "未知专辑") {
                                append(song.album)
                            }
                        }
                        // The subtitle and its spacer are skipped when neither field qualifies.
                        if (subtitle.isNotBlank()) {
                            Text(
                                text = subtitle,
                                modifier = Modifier.weight(1f, fill = false),
                                color = textSecondary,
                                fontSize = small,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        // Same duration rule as the portrait card, in the secondary line's font
                        // size.
                        if (store.listShowDuration) {
                            Text(
                                text = if (song.duration > 0L) formatDuration(song.duration) else "时长未知",
                                color = textSecondary,
                                fontSize = small,
                            )
                        }
                        // The added date shows only in list rows, when enabled and when the stored
                        // value is positive.
                        if (listRow && store.listShowAddedDate && song.dateAdded > 0L) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                // dateAdded is in seconds, as MediaStore gives it.
                                text = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(song.dateAdded * 1000)),
                                color = textSecondary,
                                fontSize = small,
                            )
                        }
                        // Same playlist rule as in portrait, always at 9sp.
                        if (store.listShowPlaylist && !playlistName.isNullOrBlank()) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                text = playlistName,
                                color = textHint,
                                fontSize = 9.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                        // Same trim mark as in portrait, one dp smaller.
                        if (song.isTrimmedPlayback()) {
                            Spacer(Modifier.width(4.dp))
                            Icon(
                                imageVector = Icons.Filled.ContentCut,
                                contentDescription = "已选取播放片段",
                                modifier = Modifier.size(10.dp),
                                tint = glowBlue,
                            )
                        }
                        // Last item of the details line.
                        PitchLabel(song.id)
                    }
                }
                // List rows put the menu at the row's trailing end.
                if (listRow) menu()
            }
        }
    }
}

/**
 * Small white label on a rounded background in the given colour at 85% opacity; the caller chooses
 * the colour by health state.
 */
@Composable
private fun CardHealthBadge(label: String, color: Color, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill follows the rounded 7dp corners.
    Text(
        text = label,
        modifier = modifier
            .clip(RoundedCornerShape(7.dp))
            .background(color.copy(alpha = 0.85f))
            .padding(horizontal = 5.dp, vertical = 1.5.dp),
        color = Color.White,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
    )
}
