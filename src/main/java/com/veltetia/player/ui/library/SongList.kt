package com.veltetia.player.ui.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.components.BatchMenuSpec

/**
 * 歌曲列表：与 [SongGrid] 相同的文件夹浏览、菜单、多选与拖动排序，每首一行；
 * 行高与字号取自设置里的「列表显示」。
 */
@Composable
fun SongList(
    songs: List<SongEntity>,
    currentMediaId: String?,
    inPlaylist: Boolean,
    searching: Boolean,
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
    onAddFiles: () -> Unit,
    onAddFolder: () -> Unit,
    modifier: Modifier = Modifier,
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
) = SongGrid(
    songs, currentMediaId, inPlaylist, searching, onPlaySongs, onAddToPlaylist, onRename, onRemove, onDelete,
    onClipSong, onShareSong, onBackupSong, onSyncLocalSong, onReorder, onDoubleClickBlank, onAddFiles, onAddFolder,
    modifier, portrait = false, allowReorder, selection, selectionMode, batch, audioSeparatePoints, onToggleSelection,
    onCheckHealth, onVocalRemoval, onEnterSelection, playlistName, listForm = true,
)
