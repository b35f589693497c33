/*
 * Shows a full-screen picker for adding library songs, browsable by folder or searchable by title
 * and artist, and reports the chosen song ids to the caller. AddMusicPicker owns all state (open
 * folder, query, selected ids, menu flag) and rebuilds the list of folder and song entries on
 * every recomposition. The private cards and bars only render and pass taps back. A null open
 * folder stands for the common root of all songs. performBack, shared by the system back gesture
 * and the top bar arrow, walks that state back toward the root before dismissing. For whole-folder
 * adds, a song belongs to a folder when its parent directory, from parentPathOf, is that folder's
 * path or lies below it.
 */
package com.veltetia.player.ui.library

import android.content.res.Configuration
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderInfo
import com.veltetia.player.data.media.FolderTree
import com.veltetia.player.ui.theme.brandBlue
import com.veltetia.player.ui.theme.cardBlueBottomInactive
import com.veltetia.player.ui.theme.cardBlueTopInactive
import com.veltetia.player.ui.theme.dividerGray
import com.veltetia.player.ui.theme.glassBorderColor
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.panelDark2
import com.veltetia.player.ui.theme.primaryGradientBrush
import com.veltetia.player.ui.theme.rowSelectedBorderColor
import com.veltetia.player.ui.theme.rowSelectedBrush
import com.veltetia.player.ui.theme.rowSelectedGlowColor
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.ui.theme.topHighlight
import com.veltetia.player.util.formatDuration

/**
 * Takes the full song list and five callbacks and never changes songs itself. It hands back id
 * lists through onConfirm (checked songs) or onAddFolder (every song under a folder, or all songs
 * at the top level), and leaves system file or folder picking and closing to the caller.
 */
@Composable
fun AddMusicPicker(
    allSongs: List<SongEntity>,
    onDismiss: () -> Unit,
    onConfirm: (List<Long>) -> Unit,
    onAddFolder: (List<Long>) -> Unit,
    onSystemPickFiles: () -> Unit,
    onSystemPickFolder: () -> Unit,
) {
    // Only portrait gives three grid columns; landscape and any other orientation value get four.
    val portrait = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_PORTRAIT
    // Recomputed only when the allSongs instance changes. A null result turns off folder browsing,
    // so the grid shows the flat song list instead.
    val root = remember(allSongs) { FolderTree.commonRoot(allSongs) }
    // Null means the top level, the common root; any other value is the absolute path of an open
    // folder below root.
    val currentFolder = remember { mutableStateOf<String?>(null) }
    val query = remember { mutableStateOf("") }
    // Selections are kept apart from the folder and search state, so ticks survive navigating and
    // searching. Confirm sends songs ticked in any folder.
    val selectedIds = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val systemMenuOpen = remember { mutableStateOf(false) }

    // A query of only spaces counts as not searching, so it neither hides folders nor filters
    // songs.
    val searching = query.value.isNotBlank()

    // Folders are browsed only while not searching and when the songs share a common root.
    val listedPath = if (!searching && root != null) currentFolder.value ?: root else null
    // Entries are folders first, then songs, each group in the order FolderTree returns it.
    val entries = if (listedPath != null) {
        val contents = FolderTree.contentsOf(allSongs, listedPath)
        // Songs from importedAtRoot are listed only at the top level, ahead of the root folder's
        // own songs.
        val importedHere = if (currentFolder.value == null) {
            FolderTree.importedAtRoot(allSongs)
        } else {
            emptyList()
        }
        contents.subFolders.map { PickEntry.PickFolder(it) } +
            (importedHere + contents.songs).map { PickEntry.PickSong(it) }
    } else {
        // The flat list is used while searching, or when there is no common root. In the second
        // case the query is blank, so every song is kept.
        allSongs
            .filter {
                val q = query.value
                if (q.isBlank()) {
                    true
                } else {
                    // Matches a substring of the title or the artist, ignoring case. For example,
                    // the query "love" hits a title "Lovers" and also an artist "Glove".
                    it.displayTitle.contains(q, ignoreCase = true) ||
                        it.artist.contains(q, ignoreCase = true)
                }
            }
            .map { PickEntry.PickSong(it) }
    }

    // Sends the system back gesture through the same steps as the top bar arrow, so both clear the
    // search, climb a level or dismiss in the same way.
    BackHandler {
        performBack(searching, onDismiss, root, query, currentFolder)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            PickerTopBar(
                searching = searching,
                query = query.value,
                onQueryChange = { query.value = it },
                rootPath = root,
                currentFolder = currentFolder.value,
                onBack = { performBack(searching, onDismiss, root, query, currentFolder) },
            )

            // The empty message depends on searching: one text for no match to the query, another
            // for nothing to add at all.
            if (entries.isEmpty()) {
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Text(
                        text = if (searching) "没有找到匹配的歌曲" else "没有可添加的歌曲",
                        modifier = Modifier.align(Alignment.Center),
                        color = textHint,
                    )
                }
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (portrait) 3 else 4),
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentPadding = PaddingValues(10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Each key comes from its entry, so Compose keeps item state by identity. Lazy
                    // grids throw on duplicate keys, so no two entries may share one.
                    items(entries.size, key = { entries[it].key }) { index ->
                        when (val entry = entries[index]) {
                            is PickEntry.PickFolder -> {
                                // Tapping the card opens the folder. Its plus button adds every
                                // song in it and in all nested subfolders at once, and leaves the
                                // checked set as it is.
                                PickerFolderCard(
                                    info = entry.info,
                                    onOpen = { currentFolder.value = entry.info.path },
                                    onAddWhole = {
                                        onAddFolder(
                                            allSongs
                                                .filter {
                                                    val p = entry.info.path
                                                    // Songs with a blank path never count. The "$p/"
                                                    // prefix keeps sibling names apart: with p =
                                                    // "/r/Music", a song in "/r/Music/Rock" matches, but
                                                    // one in "/r/Music2" does not.
                                                    it.dataPath.isNotBlank() &&
                                                        (parentPathOf(it.dataPath) == p ||
                                                            parentPathOf(it.dataPath).startsWith("$p/"))
                                                }
                                                .map { it.id },
                                        )
                                    },
                                )
                            }
                            is PickEntry.PickSong -> {
                                val song = entry.song
                                // checked is read during composition and captured by onToggle.
                                // onToggle then adds or removes this one id, and the new Set
                                // instance triggers recomposition.
                                val checked = song.id in selectedIds.value
                                PickerSongCard(
                                    entity = song,
                                    selected = checked,
                                    onToggle = {
                                        selectedIds.value = if (checked) {
                                            selectedIds.value - song.id
                                        } else {
                                            selectedIds.value + song.id
                                        }
                                    },
                                )
                            }
                        }
                    }
                }
            }

            // The bar shows only the count. Its label switch uses the same null-folder test as
            // onAddWholeFolder.
            PickerBottomBar(
                checkedCount = selectedIds.value.size,
                wholeFolderLabel = if (currentFolder.value == null) {
                    "＋ 全部歌曲"
                } else {
                    "＋ 整个文件夹"
                },
                systemMenuOpen = systemMenuOpen.value,
                onSystemMenuToggle = { systemMenuOpen.value = it },
                onAddWholeFolder = {
                    // The open folder, as the label says, also while searching in it.
                    val folderPath = currentFolder.value
                    val ids = if (folderPath == null) {
                        // At the top level this adds every song, imported ones included, not only
                        // the search hits.
                        allSongs.map { it.id }
                    } else {
                        allSongs
                            .filter {
                                // Same folder rule as a folder card's add button, applied to the
                                // open folder.
                                it.dataPath.isNotBlank() &&
                                    (parentPathOf(it.dataPath) == folderPath ||
                                        parentPathOf(it.dataPath).startsWith("$folderPath/"))
                            }
                            .map { it.id }
                    }
                    onAddFolder(ids)
                },
                onSystemPickFiles = {
                    systemMenuOpen.value = false
                    onSystemPickFiles()
                },
                onSystemPickFolder = {
                    systemMenuOpen.value = false
                    onSystemPickFolder()
                },
                onConfirm = { onConfirm(selectedIds.value.toList()) },
            )
        }
    }
}

/**
 * Drops the last '/' and everything after it, so "/r/Music/a.mp3" gives "/r/Music". A path without
 * '/' comes back unchanged.
 */
private fun parentPathOf(path: String): String = path.substringBeforeLast('/')

// Clears the search first, then climbs one folder level, and dismisses at the top level.
private fun performBack(
    searching: Boolean,
    onDismiss: () -> Unit,
    rootPath: String?,
    query: MutableState<String>,
    currentFolder: MutableState<String?>,
) {
    // Searching takes priority: one back press only clears the query and keeps the open folder, so
    // browsing resumes where it left off.
    if (searching) {
        query.value = ""
        return
    }
    val folder = currentFolder.value
    if (folder == null) {
        onDismiss()
    } else {
        // Climbing maps the root back to null, so the top level keeps its own title, root-level
        // imports and all-songs button. Example with root "/r": "/r/Music/Rock" goes to
        // "/r/Music", then to null, and the next back dismisses.
        val parent = parentPathOf(folder)
        currentFolder.value = if (parent == rootPath) null else parent
    }
}

/**
 * Shows a back arrow, a title and a fixed-width search field. The title is hidden while searching
 * and a small spacer takes its place.
 */
@Composable
private fun PickerTopBar(
    searching: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    rootPath: String?,
    currentFolder: String?,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .glassSurface(
                shape = RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp),
                elevation = 8.dp,
            )
            .padding(start = 6.dp, end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(50))
                .clickable(onClick = onBack)
                .padding(6.dp),
            tint = glowBlue,
        )
        if (!searching) {
            val title = if (currentFolder == null) {
                "添加音乐 · 内部存储"
            } else {
                // Shows the open folder relative to root, so "/r/Music/Rock" becomes "Music/Rock".
                // The fallback text covers a result that comes out blank.
                currentFolder.removePrefix("$rootPath/")
                    .ifBlank { "内部存储" }
            }
            Text(
                text = title,
                modifier = Modifier.weight(1f).padding(start = 4.dp),
                color = textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        } else {
            Spacer(Modifier.width(4.dp))
        }
        // Stays visible in both modes. Typing here is the only way into search, and back leaves
        // search by clearing this field.
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.width(170.dp).height(38.dp),
            placeholder = {
                Text("搜索", fontSize = 12.sp, color = textHint)
            },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = "搜索",
                    modifier = Modifier.size(16.dp),
                    tint = textHint,
                )
            },
            singleLine = true,
            textStyle = TextStyle(fontSize = 12.sp),
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = panelDark2,
                unfocusedContainerColor = panelDark2,
                focusedBorderColor = brandBlue,
                unfocusedBorderColor = glassBorderColor,
                cursorColor = glowBlue,
            ),
        )
    }
}

/**
 * Renders one folder tile with two separate tap targets: the whole card opens the folder, and the
 * inner plus icon adds its songs.
 */
@Composable
private fun PickerFolderCard(
    info: FolderInfo,
    onOpen: () -> Unit,
    onAddWhole: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .height(78.dp)
            .clip(shape)
            .background(
                Brush.verticalGradient(
                    listOf(cardBlueTopInactive, cardBlueBottomInactive),
                ),
                shape,
            )
            .topHighlight()
            .border(1.dp, glowBlue.copy(alpha = 0.35f), shape)
            .clickable(onClick = onOpen)
            .padding(start = 10.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.Folder,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = glowBlue,
            )
            Spacer(Modifier.width(6.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = info.name,
                    color = textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = "${info.songCount} 首",
                    color = textSecondary,
                    fontSize = 10.sp,
                )
            }
            // The icon has its own clickable inside the card's clickable, so a tap on it runs
            // onAddWhole and not onOpen.
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = "整个文件夹添加",
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .background(brandBlue.copy(alpha = 0.25f))
                    .clickable(onClick = onAddWhole)
                    .padding(4.dp),
                tint = glowBlue,
            )
        }
    }
}

/**
 * Renders one song tile whose glow, background, title weight and check icon all follow selected. A
 * tap anywhere on the tile toggles it.
 */
@Composable
private fun PickerSongCard(
    entity: SongEntity,
    selected: Boolean,
    onToggle: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The glow shadow has zero elevation when the card is not selected, so only checked cards cast
    // it. clip = true keeps the background inside the rounded shape.
    Box(
        modifier = Modifier
            .height(78.dp)
            .shadow(
                elevation = if (selected) 12.dp else 0.dp,
                shape = shape,
                clip = true,
                ambientColor = rowSelectedGlowColor,
                spotColor = rowSelectedGlowColor,
            )
            .background(
                if (selected) {
                    rowSelectedBrush
                } else {
                    Brush.verticalGradient(
                        listOf(cardBlueTopInactive, cardBlueBottomInactive),
                    )
                },
                shape,
            )
            .topHighlight()
            .border(
                1.dp,
                if (selected) rowSelectedBorderColor else glassBorderColor,
                shape,
            )
            .clickable(onClick = onToggle)
            .padding(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.MusicNote,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (selected) glowBlue else textSecondary,
            )
            Spacer(Modifier.width(7.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = entity.displayTitle,
                    color = if (selected) Color.White else textPrimary,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Spacer(Modifier.height(3.dp))
                // A duration of zero or less counts as unknown and shows a fallback text instead
                // of a formatted time.
                Text(
                    text = if (entity.duration > 0L) formatDuration(entity.duration) else "时长未知",
                    color = textSecondary,
                    fontSize = 10.sp,
                )
            }
            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector = if (selected) {
                    Icons.Filled.CheckCircle
                } else {
                    Icons.Filled.RadioButtonUnchecked
                },
                contentDescription = if (selected) "已选" else "未选",
                modifier = Modifier.size(24.dp),
                tint = if (selected) glowBlue else textHint,
            )
        }
    }
}

/**
 * Holds the system-picker menu, the checked count, the whole-folder button and the confirm button.
 * It keeps no state: the menu flag comes from the caller and changes go back through
 * onSystemMenuToggle.
 */
@Composable
private fun PickerBottomBar(
    checkedCount: Int,
    wholeFolderLabel: String,
    systemMenuOpen: Boolean,
    onSystemMenuToggle: (Boolean) -> Unit,
    onAddWholeFolder: () -> Unit,
    onSystemPickFiles: () -> Unit,
    onSystemPickFolder: () -> Unit,
    onConfirm: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
            .glassSurface(
                shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
                elevation = 14.dp,
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box anchors the dropdown to the trigger row, so the menu opens next to it.
        Box {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onSystemMenuToggle(true) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.MoreHoriz,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = textSecondary,
                )
                Text(
                    text = "其他位置",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            // Dismissing by tapping outside reports false. The item handlers in AddMusicPicker
            // close the menu themselves before they start the system picker.
            DropdownMenu(
                expanded = systemMenuOpen,
                onDismissRequest = { onSystemMenuToggle(false) },
            ) {
                DropdownMenuItem(
                    text = { Text("选文件（系统）") },
                    onClick = onSystemPickFiles,
                )
                DropdownMenuItem(
                    text = { Text("选文件夹（系统）") },
                    onClick = onSystemPickFolder,
                )
            }
        }
        Spacer(Modifier.weight(1f))
        Text(
            text = "已选 $checkedCount 首",
            color = textSecondary,
            fontSize = 12.sp,
        )
        Spacer(Modifier.width(10.dp))
        // The label reads "all songs" at the top level and "whole folder" inside one. Whether this
        // adds everything or one folder's songs depends on the open folder.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, dividerGray, RoundedCornerShape(8.dp))
                .clickable(onClick = onAddWholeFolder)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(
                text = wholeFolderLabel,
                color = glowBlue,
                fontSize = 12.sp,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Confirm is clickable only when at least one song is checked. With none checked it still
        // shows its gradient but ignores taps.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(primaryGradientBrush)
                .clickable(enabled = checkedCount > 0, onClick = onConfirm)
                .padding(horizontal = 16.dp, vertical = 9.dp),
        ) {
            // The label shows the count in brackets only when checkedCount is above zero.
            Text(
                text = if (checkedCount > 0) "确定添加（$checkedCount）" else "确定添加",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
