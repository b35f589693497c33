/*
 * Builds the portrait home screen from top to bottom: a top bar, three entry buttons, a playlist
 * chip row, the song list with a vertical volume bar over its right edge, an optional batch bar
 * and a bottom player bar. PortraitHome collects the view model's state flows and passes the
 * values down. User actions go either to callbacks supplied by the caller or to view model
 * methods, through the small private helpers. The player bar reads the same playerState flow to
 * show the current song, a slider over the clip range and transport buttons that call the player
 * directly. While the user drags the slider, local state holds the thumb under the finger, and the
 * seek is sent only when the drag ends.
 */
package com.veltetia.player.ui.portrait

import androidx.compose.foundation.background
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.player.PlaybackMode
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.components.BatchActionBar
import com.veltetia.player.ui.components.BatchActions
import com.veltetia.player.ui.components.BatchMenuSpec
import com.veltetia.player.ui.library.SongList
import com.veltetia.player.ui.playerbar.VerticalVolumeBar
import com.veltetia.player.ui.theme.StarPrimaryButton
import com.veltetia.player.ui.theme.StarSecondaryButton
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.cardBlueBottom
import com.veltetia.player.ui.theme.cardBlueTop
import com.veltetia.player.ui.theme.glassSurface
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.ui.theme.accentViolet
import com.veltetia.player.ui.theme.brandBlue
import com.veltetia.player.ui.theme.glassBorderColor
import com.veltetia.player.ui.theme.rowGlassBrush
import com.veltetia.player.ui.theme.rowSelectedGlowColor
import com.veltetia.player.ui.theme.textHint
import com.veltetia.player.ui.theme.textSecondary
import com.veltetia.player.util.formatDuration

// Action handlers for the home screen and the portrait top bar composable.

private fun ignoreSong(song: SongEntity) {}

private fun ignorePlaylist(playlist: PlaylistEntity) {}

/**
 * toList builds a new list from the selection in its iteration order, so the view model receives a
 * fixed list rather than the live selection object.
 */
private fun checkSelectedHealthFor(model: AppViewModel, actions: BatchActions) {
    model.checkSelectedHealth(actions.selection.toList())
}

/**
 * The front and back helpers differ only in the BatchMoveTarget they pass, and both act on the
 * list currently shown.
 */
private fun moveSelectionToFront(model: AppViewModel, actions: BatchActions) {
    model.batchMoveInCurrentList(actions.selection.toList(), AppViewModel.BatchMoveTarget.FRONT)
}

private fun moveSelectionToBack(model: AppViewModel, actions: BatchActions) {
    model.batchMoveInCurrentList(actions.selection.toList(), AppViewModel.BatchMoveTarget.BACK)
}

/**
 * Used as the remove action in the batch menu when the batch actions supply none, so BatchMenuSpec
 * always gets a callable.
 */
private fun doNothing() {}

/**
 * The playlist helpers pass only the playlist id, so the view model looks up its own copy instead
 * of using the entity captured by the chip row.
 */
private fun deletePlaylistFor(model: AppViewModel, playlist: PlaylistEntity) {
    model.deletePlaylist(playlist.id)
}

/**
 * sortType is the index that the chip row hands to onSort, and its meaning is decided by
 * setPlaylistSort.
 */
private fun setPlaylistSortFor(model: AppViewModel, playlist: PlaylistEntity, sortType: Int) {
    model.setPlaylistSort(playlist.id, sortType)
}

private fun checkPlaylistHealthFor(model: AppViewModel, playlist: PlaylistEntity) {
    model.checkPlaylistHealth(playlist.id)
}

/**
 * Removes the song by id from the current playlist through the view model, while deleting a song
 * is left to the caller's onDeleteSong callback.
 */
private fun removeSongFromCurrent(model: AppViewModel, song: SongEntity) {
    model.removeFromCurrentPlaylist(song.id)
}

private fun toggleSongSelection(model: AppViewModel, song: SongEntity) {
    model.toggleSelection(song.id)
}

private fun checkSongHealth(model: AppViewModel, song: SongEntity) {
    model.checkSingleHealth(song.id)
}

private fun enterSelectionFor(model: AppViewModel, song: SongEntity) {
    model.enterSelectionMode(song.id)
}

/**
 * Draws a 56 dp glass bar with rounded corners only at the bottom, the app mark tile, the title,
 * and refresh, settings and account buttons pushed to the right end.
 */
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
            // The 28 dp icon inside the 34 dp gradient tile leaves 3 dp of gradient on each side.
            Icon(
                painter = painterResource(com.veltetia.player.R.mipmap.ic_launcher_foreground),
                contentDescription = null,
                modifier = Modifier.size(28.dp)
            )
        }
        Spacer(Modifier.width(8.dp))
        Text("知予播放器", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        // The weighted spacer takes all the width left over, so the three icon buttons sit at the
        // right end whatever the title's length.
        Spacer(Modifier.weight(1f))
        IconButton(onClick = onRefresh, modifier = Modifier.size(40.dp)) {
            RefreshIconLambda()
        }
        IconButton(onClick = onSettings, modifier = Modifier.size(40.dp)) {
            SettingsIconLambda()
        }
        // The account button always calls onOpenAccount, and only its content description changes
        // with isLoggedIn.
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

/**
 * Main portrait screen. Every flow collected here recomposes the whole screen when it changes. A
 * non-null batchActions turns on both the batch menu passed to SongList and the BatchActionBar
 * above the player bar. A null batchActions hides both.
 */
@Composable
fun PortraitHome(
    vm: AppViewModel,
    allSongs: List<SongEntity>,
    onCreatePlaylist: () -> Unit,
    onRenamePlaylist: (PlaylistEntity) -> Unit,
    onRenameSong: (SongEntity) -> Unit,
    onAddToPlaylist: (SongEntity) -> Unit,
    onDeleteSong: (SongEntity) -> Unit,
    onSharePlaylist: (PlaylistEntity) -> Unit,
    onSyncPlaylist: (PlaylistEntity) -> Unit,
    onBackupPlaylist: (PlaylistEntity) -> Unit,
    onShowAddPicker: () -> Unit,
    onOpenNowPlaying: () -> Unit,
    onClipSong: (SongEntity) -> Unit,
    onSettings: () -> Unit,
    onCreate: () -> Unit,
    onOpenSpace: () -> Unit,
    onConvert: () -> Unit,
    onOpenAccount: () -> Unit,
    allowReorder: Boolean = true,
    modifier: Modifier = Modifier,
    batchActions: BatchActions? = null,
    audioSeparatePoints: Int? = null,
    /** 点"快速提取人声"时回调 */
    onVocalRemoval: (SongEntity) -> Unit = {},
    problemCounts: Map<Long, Int> = emptyMap(),
    onAppearance: (PlaylistEntity) -> Unit = {},
) {
    // Each flow is collected here, so any change recomposes the screen. The displayed songs also
    // feed vm.currentOrder on every recomposition, which keeps the recorded order matched to what
    // is on screen.
    val playlists by vm.playlists.collectAsState()
    // A null selectedId means no playlist is selected, and that sets the inPlaylist flags for the
    // batch menu and the song list.
    val selectedId by vm.selectedPlaylistId.collectAsState()
    val songs by vm.displayedSongs.collectAsState()
    val playerState by vm.playerState.collectAsState()
    val volume by vm.volumeLevel.collectAsState()
    val cloudState by vm.cloudState.collectAsState()
    // The account state is reduced to a flag: logged in exactly when cloudState.user is non-null.
    val loggedIn = cloudState.user != null
    val selectedSongIds by vm.selectedSongIds.collectAsState()
    val selectionMode by vm.selectionMode.collectAsState()

    // 记录当前页显示的歌曲 id 列表（按当前显示顺序）
    vm.currentOrder = songs.map { it.id }

    // 批量菜单（有批量操作时才构建）
    val batchMenuSpec: BatchMenuSpec? = batchActions?.let { actions ->
        BatchMenuSpec(
            selectedCount = actions.selectedCount,
            inPlaylist = selectedId != null,
            canMove = actions.canMove,
            onAddToPlaylist = actions.onAddToPlaylist,
            onCheckHealth = { checkSelectedHealthFor(vm, actions) },
            onMoveFront = { moveSelectionToFront(vm, actions) },
            onMoveBack = { moveSelectionToBack(vm, actions) },
            onMoveIndex = actions.onMove,
            onRemoveFromList = actions.onRemoveFromList ?: ::doNothing,
            onDelete = actions.onDelete,
            onClearSelection = actions.onClear,
        )
    }

    // Null when no playlist is selected or when the id is not in the collected playlists, and
    // SongList then gets a null playlistName.
    val selectedPlaylist = playlists.find { it.id == selectedId }

    // Only the middle Box is weighted, so the bars, buttons and chips keep their own heights and
    // the song list gets whatever height is left.
    Column(modifier = modifier.fillMaxSize()) {
        // ── 顶栏：扫描 / 设置 / 我
        PortraitTopBar(
            onRefresh = { vm.rescan() },
            onSettings = onSettings,
            onOpenAccount = onOpenAccount,
            isLoggedIn = loggedIn,
        )

        // ── 按钮：乐空间 / 创建 / 转换
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Each button has weight 1f, so the three share the row width equally after the two 10
            // dp gaps and the 12 dp side padding.
            StarSecondaryButton(onClick = onOpenSpace, modifier = Modifier.weight(1f).height(40.dp), contentPadding = PaddingValues(horizontal = 8.dp)) { Text("乐空间") }
            StarPrimaryButton(onClick = onCreate, modifier = Modifier.weight(1f).height(40.dp), contentPadding = PaddingValues(horizontal = 8.dp)) { Text("创建") }
            StarSecondaryButton(onClick = onConvert, modifier = Modifier.weight(1f).height(40.dp), contentPadding = PaddingValues(horizontal = 8.dp)) { Text("转换") }
        }

        // ── 歌单 chips
        PlaylistChipsRow(
            playlists = playlists,
            selectedId = selectedId,
            onSelect = vm::selectPlaylist,
            onCreate = onCreatePlaylist,
            onRename = onRenamePlaylist,
            onDelete = { pl -> deletePlaylistFor(vm, pl) },
            onSort = { pl, index -> setPlaylistSortFor(vm, pl, index) },
            onShare = onSharePlaylist,
            onSync = onSyncPlaylist,
            onBackup = onBackupPlaylist,
            onReorder = { ids -> vm.reorderPlaylists(ids) },
            problemCounts = problemCounts,
            onAppearance = onAppearance,
            onCheckHealth = { pl -> checkPlaylistHealthFor(vm, pl) },
        )

        // ── 中部：歌曲列表 + 右侧竖向音量条
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Search is fixed to false on this screen. Selection and selection mode come from the
            // view model flows. Drag reordering goes to reorderCurrentPlaylist only when
            // allowReorder permits it.
            SongList(
                songs = songs,
                currentMediaId = playerState.currentMediaId,
                inPlaylist = selectedId != null,
                searching = false,
                onPlaySongs = vm::playSongs,
                onAddToPlaylist = onAddToPlaylist,
                onRename = onRenameSong,
                onRemove = { song -> removeSongFromCurrent(vm, song) },
                onDelete = onDeleteSong,
                onClipSong = onClipSong,
                onShareSong = vm::shareSong,
                onBackupSong = vm::backupSong,
                onSyncLocalSong = vm::syncSongToLocal,
                onReorder = { ids -> vm.reorderCurrentPlaylist(ids) },
                // Both the double tap on blank space and its menu open the add picker.
                onDoubleClickBlank = onShowAddPicker,
                onAddFiles = onShowAddPicker,
                onAddFolder = onShowAddPicker,
                modifier = Modifier.fillMaxSize(),
                allowReorder = allowReorder,
                selection = selectedSongIds,
                selectionMode = selectionMode,
                batch = batchMenuSpec,
                audioSeparatePoints = audioSeparatePoints,
                onToggleSelection = { song -> toggleSongSelection(vm, song) },
                onCheckHealth = { song -> checkSongHealth(vm, song) },
                onVocalRemoval = onVocalRemoval,
                onEnterSelection = { song -> enterSelectionFor(vm, song) },
                playlistName = selectedPlaylist?.name,
            )

            // The volume column is declared after SongList in the same Box, so it is drawn on top
            // of the list at the right edge and centred vertically.
            Column(
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 2.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Shows the collected volume against vm.maxVolume. Each change goes straight to
                // vm.setVolume, and the new level comes back through the volumeLevel flow.
                VerticalVolumeBar(
                    volume = volume,
                    maxVolume = vm.maxVolume,
                    onVolumeChange = vm::setVolume,
                    modifier = Modifier.height(190.dp),
                )
                Spacer(Modifier.height(4.dp))
                Icon(Icons.AutoMirrored.Filled.VolumeUp, "音量", tint = TextSecondary, modifier = Modifier.size(18.dp))
            }
        }

        // ── 底部：批量操作栏（有批量操作时显示）+ 播放控制
        if (batchActions != null) {
            // Gets the same selection count and callbacks as the batch menu. Here onRemoveFromList
            // is passed as it is, possibly null, whereas the menu gets the no-op fallback.
            BatchActionBar(
                selectedCount = batchActions.selectedCount,
                canMove = batchActions.canMove,
                canUndo = batchActions.canUndo,
                onSelectAll = batchActions.onSelectAll,
                onClear = batchActions.onClear,
                onAddToPlaylist = batchActions.onAddToPlaylist,
                onRemoveFromList = batchActions.onRemoveFromList,
                onDelete = batchActions.onDelete,
                onMove = batchActions.onMove,
                onUndo = batchActions.onUndo,
            )
        }
        // The player bar is always the last child, so it stays at the bottom with or without the
        // batch bar.
        PortraitPlayerBar(vm, allSongs, onOpenNowPlaying)
    }
}

// ── 播放栏（竖屏底部）：歌曲、播放模式、片段内进度条与播放控制

@Composable
private fun PortraitPlayerBar(
    model: AppViewModel,
    allSongs: List<SongEntity>,
    onOpenFullPlayer: () -> Unit
) {
    // Collects playerState on its own, so position updates recompose this bar.
    val playerState by model.playerState.collectAsState()
    // Matches songs by the decimal string of their id: a song with id 42 matches media id "42". A
    // null or unknown media id, or a song missing from allSongs, leaves currentSong null, and the
    // placeholder title and hint-colored subtitle are shown.
    val currentSong = allSongs.firstOrNull { it.id.toString() == playerState.currentMediaId }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .glassSurface(
                shape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp, bottomEnd = 0.dp, bottomStart = 0.dp),
                elevation = 16.dp
            )
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Brush.verticalGradient(listOf(cardBlueTop, cardBlueBottom))),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Filled.MusicNote,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.White
                )
            }
            Spacer(modifier = Modifier.width(10.dp))

            // Only this text column opens the full player. The play mode button sits outside it,
            // so tapping it changes the mode without navigating.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onOpenFullPlayer)
            ) {
                Text(
                    text = currentSong?.displayTitle ?: "知予播放器",
                    color = textPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(3.dp))
                // The subtitle uses the secondary color for a real artist and the dimmer hint
                // color for the placeholder prompt.
                Text(
                    text = currentSong?.artist ?: "选择一首歌曲开始播放",
                    color = if (currentSong != null) textSecondary else textHint,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            PortraitPlayModeButton(playerState.playMode) { model.cyclePlayMode() }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Both values survive recomposition. dragPosition keeps the last dragged value until the
        // release handler seeks to it.
        var isDragging by remember { mutableStateOf(false) }
        var dragPosition by remember { mutableFloatStateOf(0f) }
        // The floor of 1 keeps the slider range non-empty before a duration is known. With
        // durationMs 0 and no clip end, the range becomes 0f..1f instead of 0f..0f.
        val duration = playerState.durationMs.coerceAtLeast(1L)
        // While the user drags the slider, follow the drag position instead of playback
        val targetProgress = if (isDragging) dragPosition else playerState.positionMs.toFloat()
        // A zero-length tween while dragging makes the thumb follow the finger at once. Otherwise
        // the thumb glides linearly for 280 ms toward each new playback position. The target is
        // clamped to 0..duration, not to the clip range.
        val animatedProgress by animateFloatAsState(
            targetValue = targetProgress.coerceIn(0f, duration.toFloat()),
            animationSpec = tween(durationMillis = if (isDragging) 0 else 280, easing = LinearEasing),
            label = "portraitProgress"
        )

        Row(verticalAlignment = Alignment.CenterVertically) {
            // A clip end below zero means the range runs from clipStartMs to the full duration.
            // For example, clipStartMs 30000 and clipEndMs 90000 give a 30000f..90000f range. Each
            // drag step only updates local state. Release seeks to dragPosition in milliseconds,
            // and only after that is isDragging cleared, so playback positions take over again.
            Slider(
                value = animatedProgress,
                onValueChange = {
                    isDragging = true
                    dragPosition = it
                },
                valueRange = playerState.clipStartMs.toFloat()
                    .rangeTo((if (playerState.clipEndMs >= 0L) playerState.clipEndMs.toFloat() else duration.toFloat())),
                steps = 0,
                colors = SliderDefaults.colors(
                    thumbColor = Color.White,
                    activeTrackColor = glowBlue,
                    inactiveTrackColor = Color(0x14FFFFFF)
                ),
                modifier = Modifier.weight(1f).height(24.dp),
                onValueChangeFinished = {
                    model.seekTo(dragPosition.toLong())
                    isDragging = false
                }
            )
            // The label shows the raw position and duration, not times relative to the clip, and
            // uses durationMs without the floor of 1.
            Text(
                text = "${formatDuration(playerState.positionMs)} / ${formatDuration(playerState.durationMs)}",
                modifier = Modifier.width(90.dp),
                color = textSecondary,
                fontSize = 10.sp,
                textAlign = TextAlign.End
            )
        }

        Spacer(modifier = Modifier.height(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The transport buttons call model.player directly, so previous, play/pause and next
            // skip the view model's own methods.
            BigControlButton(
                icon = Icons.Filled.SkipPrevious,
                contentDescription = "上一曲",
                onClick = { model.player.previous() }
            )
            Spacer(modifier = Modifier.width(22.dp))
            BigPlayPauseButton(
                isPlaying = playerState.isPlaying,
                onClick = { model.player.togglePlay() }
            )
            Spacer(modifier = Modifier.width(22.dp))
            BigControlButton(
                icon = Icons.Filled.SkipNext,
                contentDescription = "下一曲",
                onClick = { model.player.next() }
            )
            // The trailing weighted spacer takes the remaining width, so the three buttons are
            // packed at the start of the row.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * The when covers all four PlaybackMode values, and each gives one icon and its own description
 * string. clip comes before clickable, so the ripple is circular. padding comes after clickable,
 * so the whole 38 dp circle is the touch target while the icon draws at 24 dp.
 */
@Composable
private fun PortraitPlayModeButton(
    mode: PlaybackMode,
    onClick: () -> Unit
) {
    val (icon, description) = when (mode) {
        PlaybackMode.SEQUENTIAL -> Icons.AutoMirrored.Filled.PlaylistPlay to "\u987a\u5e8f\u64ad\u653e"
        PlaybackMode.LIST_LOOP -> Icons.Filled.Repeat to "\u5217\u8868\u5faa\u73af"
        PlaybackMode.SHUFFLE -> Icons.Filled.Shuffle to "\u968f\u673a\u64ad\u653e"
        PlaybackMode.SINGLE_LOOP -> Icons.Filled.RepeatOne to "\u5355\u66f2\u5faa\u73af"
    }
    Icon(
        imageVector = icon,
        contentDescription = description,
        tint = glowBlue,
        modifier = Modifier
            .size(38.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick)
            .padding(7.dp)
    )
}

/**
 * A 58 dp glass circle with a border, in which the whole circle is clickable and the 32 dp icon is
 * centred.
 */
@Composable
private fun BigControlButton(
    icon: ImageVector,
    contentDescription: String,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier
            .size(58.dp)
            .glassSurface(
                shape = CircleShape,
                borderColor = glassBorderColor,
                elevation = 6.dp
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = contentDescription,
            tint = textPrimary,
            modifier = Modifier.size(32.dp)
        )
    }
}

/**
 * A 76 dp round button whose look depends on isPlaying. While playing, it shows a glowing shadow,
 * which also clips it to the circle, over a blue-to-violet gradient. While paused, it is clipped
 * to the circle over the glass row brush with an outline ring. The clip is applied before
 * clickable either way, so the ripple stays inside the circle.
 */
@Composable
private fun BigPlayPauseButton(
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .size(76.dp)
            .then(
                if (isPlaying) Modifier
                    .shadow(18.dp, CircleShape, clip = true,
                        ambientColor = rowSelectedGlowColor, spotColor = rowSelectedGlowColor)
                    .background(Brush.horizontalGradient(listOf(brandBlue, accentViolet)))
                else Modifier
                    .clip(CircleShape)
                    .background(rowGlassBrush)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Outline ring shown only while paused
        if (!isPlaying) {
            // The ring is drawn centred with its radius set 1.5 px in from the edge and a 2 dp
            // stroke. For example, 76 dp at density 2 is 152 px, giving a radius of 74.5 px.
            Canvas(Modifier.fillMaxSize()) {
                drawCircle(
                    color = glowBlue,
                    radius = size.minDimension / 2f - 1.5f,
                    style = Stroke(width = 2f.dp.toPx()),
                )
            }
        }
        // The icon is white on the gradient while playing and glow blue while paused. The play
        // arrow is drawn 2 dp larger than the pause icon.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "正在播放 · 点击暂停" else "已暂停 · 点击播放",
            tint = if (isPlaying) Color.White else glowBlue,
            modifier = Modifier.size(if (isPlaying) 42.dp else 44.dp),
        )
    }
}
