/*
 * Hosts the home screen and everything that opens over it. MainScreen collects the view model's
 * flows, keeps one remembered flag or target per page and dialog, and picks the portrait or
 * landscape home from the available size; full-screen pages stack over the home inside one Box,
 * and dialogs follow outside it. Child screens report back only by setting these values or by
 * calling the view model. checkConverterAccess gates the converter page on a feature-access check,
 * and ConsumeAllPointerInput keeps touches away from the home beneath an open page.
 */
package com.veltetia.player.ui

import android.content.IntentFilter
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.cloud.FeatureAccess
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.ui.account.AccountScreen
import com.veltetia.player.ui.ai.AiScreen
import com.veltetia.player.ui.account.CloudSpacePane
import com.veltetia.player.ui.account.formatPromoDate
import com.veltetia.player.ui.clip.ClipEditorScreen
import com.veltetia.player.ui.settings.SettingsScreen
import com.veltetia.player.ui.settings.UpdateDialog
import com.veltetia.player.ui.components.AddToPlaylistDialog
import com.veltetia.player.ui.components.BatchActionBar
import com.veltetia.player.ui.components.BatchActions
import com.veltetia.player.ui.components.BatchAddToPlaylistDialog
import com.veltetia.player.ui.components.BatchMenuSpec
import com.veltetia.player.ui.components.HealthReportScreen
import com.veltetia.player.ui.components.TextInputDialog
import com.veltetia.player.ui.playlist.PlaylistAppearanceDialog
import com.veltetia.player.ui.converter.ConverterScreen
import com.veltetia.player.ui.library.AddMusicPicker
import com.veltetia.player.ui.library.OpenAudioDocumentsContract
import com.veltetia.player.ui.library.SongGrid
import com.veltetia.player.ui.nowplaying.NowPlayingScreen
import com.veltetia.player.ui.playerbar.PlayerBar
import com.veltetia.player.ui.playlist.PlaylistSidebar
import com.veltetia.player.ui.portrait.AiCreateLabelLambda
import com.veltetia.player.ui.portrait.ConvertMp3LabelLambda
import com.veltetia.player.ui.portrait.PortraitHome
import com.veltetia.player.ui.portrait.RefreshIconLambda
import com.veltetia.player.ui.portrait.SettingsIconLambda
import com.veltetia.player.ui.portrait.cloudLabelLambda
import com.veltetia.player.ui.theme.StarPrimaryButton
import com.veltetia.player.ui.theme.StarSecondaryButton
import com.veltetia.player.ui.theme.glowBlue
import com.veltetia.player.ui.theme.textPrimary
import com.veltetia.player.update.UpdateInfo
import com.veltetia.player.update.UpdateManager
import kotlinx.coroutines.launch

/**
 * 主路由：竖屏（高不小于宽）显示 PortraitHome，横屏显示歌单侧栏 + 歌曲网格 + 播放条；
 * 全屏页（正在播放、添加音乐、检查报告、转换……）与对话框都叠在主页之上。
 */
@Composable
fun MainScreen(model: AppViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val allSongs by model.allSongs.collectAsState()
    val playlists by model.playlists.collectAsState()
    val playerState by model.playerState.collectAsState()
    val selectedId by model.selectedPlaylistId.collectAsState()
    val selectionMode by model.selectionMode.collectAsState()
    val selectedSongIds by model.selectedSongIds.collectAsState()
    val canUndo by model.canUndoBatch.collectAsState()
    val healthReport by model.healthReport.collectAsState()
    // Dragging rewrites a playlist's manual order, so it is offered only while the playlist is in it.
    val allowReorder = playlists.find { it.id == selectedId }?.sortType == 0
    val checkingHealth by model.isCheckingHealth.collectAsState()
    val healthProgress by model.healthProgress.collectAsState()
    val problemCounts by model.playlistProblemCounts.collectAsState()
    // 人声消除：云端 audio_separate 能力开启时出现在歌曲菜单，点后按积分提示
    val separatePoints = model.audioSeparateCapability.collectAsState().value?.quote?.points
    // Does nothing while no points price is known; otherwise showSeparatePointsToast runs in the
    // screen's coroutine scope, which is cancelled when MainScreen leaves composition.
    val onVocalRemoval: (SongEntity) -> Unit = { separatePoints?.let { need -> scope.launch { showSeparatePointsToast(model, need, context) } } }

    var showNowPlaying by remember { mutableStateOf(false) }
    var showAddPicker by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }
    var showSpace by remember { mutableStateOf(false) }
    var showAi by remember { mutableStateOf(false) }
    var clipSong by remember { mutableStateOf<SongEntity?>(null) }
    // These stay MutableState objects instead of delegated properties because checkConverterAccess
    // receives them and writes them from its coroutine.
    val showConverter = remember { mutableStateOf(false) }
    val converterChecking = remember { mutableStateOf(false) }
    val converterPromoText = remember { mutableStateOf<String?>(null) }
    val converterGate = remember { mutableStateOf<FeatureAccess?>(null) }
    // Set by the startup check only when an update exists; the dialog clears it to close.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }

    var creatingPlaylist by remember { mutableStateOf(false) }
    // Each non-null target opens its own dialog, and that dialog sets it back to null to close.
    var renamingPlaylist by remember { mutableStateOf<PlaylistEntity?>(null) }
    var appearancePlaylist by remember { mutableStateOf<PlaylistEntity?>(null) }
    var renamingSong by remember { mutableStateOf<SongEntity?>(null) }
    var deletingSong by remember { mutableStateOf<SongEntity?>(null) }
    var addTargetSong by remember { mutableStateOf<SongEntity?>(null) }
    // Set from the batch add action to a snapshot of the selected songs taken at tap time; while
    // it is non-null the batch add dialog is shown.
    var batchTargetSongs by remember { mutableStateOf<List<SongEntity>?>(null) }
    // Switches the add flow from picking a playlist to naming a new one, while addTargetSong or
    // batchTargetSongs keep the songs to add.
    var newPlaylistForAdd by remember { mutableStateOf(false) }
    var movingToIndex by remember { mutableStateOf(false) }
    // Holds the song whose file is being re-picked while the system picker is open, since the
    // result callback receives only a Uri.
    var relocateTarget by remember { mutableStateOf<SongEntity?>(null) }

    // 主页发起的云端操作（歌曲菜单的分享、备份、同步到本地，歌单菜单的分享、同步、备份）把结果写进云端消息；
    // 云空间与账号页自己显示消息，其余时候以提示显示。
    val cloudMessage = model.cloudState.collectAsState().value.message
    // Keyed on the message text, so the same message twice in a row raises no second toast, and a
    // blank message raises none.
    LaunchedEffect(cloudMessage) {
        if (cloudMessage.isNotBlank() && !showSpace && !showAccount) Toast.makeText(context, cloudMessage, Toast.LENGTH_SHORT).show()
    }

    // 音量键改动系统音量时刷新音量条
    DisposableEffect(model) {
        val receiver = VolumeKeyReceiver(model)
        val registered = runCatching {
            // System broadcasts such as the volume change still reach a receiver registered as not
            // exported.
            ContextCompat.registerReceiver(
                context, receiver, IntentFilter("android.media.VOLUME_CHANGED_ACTION"),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            Unit
        }
        // A registration failure is caught instead of thrown, and its Result goes with the
        // receiver to ReceiverDisposable, the effect's cleanup when model changes or the screen
        // leaves composition.
        ReceiverDisposable(registered, context, receiver)
    }

    // 启动时按设置自动检查更新
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, reading the setting at that moment.
        if (SettingsStore.get(context).autoCheckUpdate) {
            val versionCode = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
            // Any failure of the check is swallowed, and the dialog appears only when the result
            // reports an update.
            runCatching { checkUpdateInfo(versionCode) }.getOrNull()
                ?.takeIf { it.hasUpdate }
                ?.let { updateInfo = it }
        }
    }

    val pickFiles = rememberLauncherForActivityResult(OpenAudioDocumentsContract()) { uris ->
        if (uris.isNotEmpty()) model.importFilesToCurrentPlaylist(uris)
    }
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { model.importFolderToCurrentPlaylist(it) }
    }
    // The lyrics attach to whatever song is current when the picker returns, found in the library
    // by media id; if none matches, the file is ignored.
    val pickLyrics = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val song = allSongs.firstOrNull { it.id.toString() == playerState.currentMediaId }
        if (uri != null && song != null) model.attachLyrics(song.id, uri)
    }
    val pickRelocation = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val song = relocateTarget
        // Cleared whether or not a file was chosen, so the target never outlives its picker.
        relocateTarget = null
        if (uri != null && song != null) model.relocateSong(song.id, uri)
    }

    val openConverter: () -> Unit = {
        if (!converterChecking.value) {
            converterChecking.value = true
            scope.launch {
                checkConverterAccess(model, converterChecking, converterPromoText, showConverter, converterGate)
            }
        }
    }

    // Built only in selection mode, and null tells both homes to hide the batch UI. Moving and
    // removing from a list need a selected playlist, so canMove is false and onRemoveFromList is
    // null when no playlist is selected.
    val batchActions: BatchActions? = if (selectionMode) BatchActions(
        selectedCount = selectedSongIds.size,
        selection = selectedSongIds,
        canMove = selectedId != null,
        canUndo = canUndo,
        onSelectAll = model::selectAll,
        onClear = model::exitSelectionMode,
        onAddToPlaylist = { batchTargetSongs = allSongs.filter { it.id in selectedSongIds } },
        onRemoveFromList = if (selectedId != null) ({ model.batchRemoveFromCurrentList(selectedSongIds.toList()) }) else null,
        onDelete = { model.batchRemoveRecords(selectedSongIds.toList()) },
        onMove = { movingToIndex = true },
        onUndo = model::undoBatch,
    ) else null

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Landscape only when strictly wider than tall; a square window, e.g. 800 × 800 dp, gets
        // the portrait home.
        if (maxWidth > maxHeight) {
            // Receives playlists and selectedId from here but collects the displayed songs, player
            // state and cloud state itself.
            LandscapeHome(
                vm = model,
                allSongs = allSongs,
                playlists = playlists,
                selectedId = selectedId,
                problemCounts = problemCounts,
                batchActions = batchActions,
                onCreatePlaylist = { creatingPlaylist = true },
                onRenamePlaylist = { renamingPlaylist = it },
                onAppearance = { appearancePlaylist = it },
                onRenameSong = { renamingSong = it },
                onAddToPlaylist = { addTargetSong = it },
                onDeleteSong = { deletingSong = it },
                onClipSong = { clipSong = it },
                onShowAddPicker = { showAddPicker = true },
                allowReorder = allowReorder,
                onOpenNowPlaying = { showNowPlaying = true },
                onSettings = { showSettings = true },
                onCreate = { showAi = true },
                onOpenSpace = { showSpace = true },
                onConvert = openConverter,
                onOpenAccount = { showAccount = true },
                audioSeparatePoints = separatePoints,
                onVocalRemoval = onVocalRemoval,
            )
        } else {
            // Unlike LandscapeHome, which wires playlist share, sync and backup into its sidebar
            // itself, the portrait home receives those actions from here.
            PortraitHome(
                vm = model,
                allSongs = allSongs,
                onCreatePlaylist = { creatingPlaylist = true },
                onRenamePlaylist = { renamingPlaylist = it },
                onAppearance = { appearancePlaylist = it },
                onRenameSong = { renamingSong = it },
                onAddToPlaylist = { addTargetSong = it },
                onDeleteSong = { deletingSong = it },
                onSharePlaylist = { model.shareCloudPlaylist(it.id) },
                onSyncPlaylist = { model.startPlaylistSync(it.id) },
                onBackupPlaylist = { model.backupPlaylist(it.id) },
                onShowAddPicker = { showAddPicker = true },
                onOpenNowPlaying = { showNowPlaying = true },
                onClipSong = { clipSong = it },
                onSettings = { showSettings = true },
                onCreate = { showAi = true },
                onOpenSpace = { showSpace = true },
                onConvert = openConverter,
                onOpenAccount = { showAccount = true },
                batchActions = batchActions,
                problemCounts = problemCounts,
                allowReorder = allowReorder,
                audioSeparatePoints = separatePoints,
                onVocalRemoval = onVocalRemoval,
            )
        }

        // ── 全屏页：吞掉所有触摸，避免点到下面的主页
        val overlay = Modifier.fillMaxSize().pointerInput(Unit, ConsumeAllPointerInput)
        // Pages later in this Box draw over earlier ones, so the account page covers cloud space,
        // which covers settings, converter and the rest; all share one overlay modifier whose
        // pointerInput key Unit keeps a single handler for the page's lifetime.
        if (showAddPicker) {
            Box(overlay) {
                // Both confirm paths hand ids to the view model and close the page; the system
                // picker actions close it before launching, so it is gone when the picker returns.
                AddMusicPicker(
                    allSongs = allSongs,
                    onDismiss = { showAddPicker = false },
                    onConfirm = { ids -> model.addSongIdsToCurrentPlaylist(ids); showAddPicker = false },
                    onAddFolder = { ids -> model.addFolderToCurrentPlaylist(ids); showAddPicker = false },
                    onSystemPickFiles = { showAddPicker = false; pickFiles.launch(Unit) },
                    onSystemPickFolder = { showAddPicker = false; pickFolder.launch(null) },
                )
            }
        }
        if (showNowPlaying) {
            Box(overlay) {
                // The song is null when the current media id matches no library song or nothing is
                // playing; the lyrics picker accepts any MIME type.
                NowPlayingScreen(
                    song = allSongs.firstOrNull { it.id.toString() == playerState.currentMediaId },
                    vm = model,
                    onDismiss = { showNowPlaying = false },
                    onPickLyrics = { pickLyrics.launch(arrayOf("*/*")) },
                )
            }
        }
        // Shown while clipSong is set; the editor's dismiss clears it.
        clipSong?.let { song ->
            Box(overlay) { ClipEditorScreen(song = song, vm = model, onDismiss = { clipSong = null }) }
        }
        // Visibility follows the view model's healthReport instead of a local flag, so onBack goes
        // through dismissHealthReport.
        healthReport?.let { report ->
            Box(overlay) {
                // Relocating stores the song before the picker opens and offers only audio types;
                // removing one problem deletes just that song's record.
                HealthReportScreen(
                    report = report,
                    onRelocate = { relocateTarget = it; pickRelocation.launch(arrayOf("audio/*")) },
                    onRemove = { model.batchRemoveRecords(listOf(it.id)) },
                    onRemoveAll = { model.removeAllProblems(report) },
                    onRecheck = { model.checkSelectedHealth(report.allIds) },
                    onBack = model::dismissHealthReport,
                )
            }
        }
        if (showConverter.value) {
            Box(overlay) {
                // promoText is whatever the latest access check left, possibly null.
                ConverterScreen(vm = model, promoText = converterPromoText.value, onDismiss = { showConverter.value = false })
            }
        }
        if (showSettings) {
            // SettingsScreen gets the settings store itself, not a view-model copy.
            Box(overlay) { SettingsScreen(settings = SettingsStore.get(context), onBack = { showSettings = false }) }
        }
        if (showAi) {
            Box(overlay) { AiScreen(onBack = { showAi = false }) }
        }
        // 云空间在账号页之下：从云空间去登录时账号页盖在上面，返回后回到云空间。
        if (showSpace) {
            Box(overlay) {
                CloudSpacePane(vm = model, onBack = { showSpace = false }, onOpenAccount = { showAccount = true })
            }
        }
        if (showAccount) {
            Box(overlay) {
                // The cloud client comes from the application container, so applicationContext
                // must be a VeltetiaApp; every other account action goes through the view model.
                AccountScreen(
                    client = (context.applicationContext as VeltetiaApp).container.cloudClient,
                    onBack = { showAccount = false },
                    onRequestCode = model::requestCloudCode,
                    onLogin = model::loginCloud,
                    onRegister = model::registerCloud,
                    onEmailLogin = model::loginCloudWithEmailCode,
                    onSetCredentials = model::setCloudCredentials,
                    onResetPassword = model::resetCloudPassword,
                    onRedeemCard = model::redeemCloudCard,
                    onLogout = model::logoutCloud,
                )
            }
        }
    }

    // ── 对话框
    if (checkingHealth) {
        // The empty onDismissRequest keeps the progress dialog up through back presses and outside
        // taps; only the cancel button or isCheckingHealth turning false removes it. Progress
        // reads first / second, e.g. 12 / 40.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("正在检查歌曲文件") },
            text = { Text("${healthProgress.first} / ${healthProgress.second}") },
            confirmButton = { TextButton(onClick = model::cancelHealthCheck) { Text("取消") } },
        )
    }
    // Shows the refusal reason from checkConverterAccess, including the fallback text when access
    // could not be checked.
    converterGate.value?.let { access ->
        AlertDialog(
            onDismissRequest = { converterGate.value = null },
            title = { Text("转换需要会员") },
            text = { Text(access.reason) },
            confirmButton = { TextButton(onClick = { converterGate.value = null }) { Text("知道了") } },
        )
    }
    // Dismissing only hides the dialog; the next check happens on the next entry into composition.
    updateInfo?.let { info -> UpdateDialog(info = info, onDismiss = { updateInfo = null }) }
    if (creatingPlaylist) {
        TextInputDialog(
            title = "新建播放列表", initial = "", confirmText = "创建",
            onConfirm = { name -> model.createPlaylist(name); creatingPlaylist = false },
            onDismiss = { creatingPlaylist = false },
        )
    }
    renamingPlaylist?.let { pl ->
        TextInputDialog(
            title = "重命名播放列表", initial = pl.name, confirmText = "确定",
            onConfirm = { name -> model.renamePlaylist(pl.id, name); renamingPlaylist = null },
            onDismiss = { renamingPlaylist = null },
        )
    }
    // Applying to one playlist or to all does not close the dialog; only onDismiss clears
    // appearancePlaylist.
    appearancePlaylist?.let { pl ->
        PlaylistAppearanceDialog(
            playlist = pl,
            onDismiss = { appearancePlaylist = null },
            onApply = { json -> model.setPlaylistBgStyle(pl.id, json) },
            onApplyToAll = { json -> model.applyBgStyleToAll(json) },
        )
    }
    renamingSong?.let { song ->
        TextInputDialog(
            title = "重命名歌曲", initial = song.displayTitle, confirmText = "确定",
            onConfirm = { name -> model.renameSong(song.id, name); renamingSong = null },
            onDismiss = { renamingSong = null },
        )
    }
    if (movingToIndex) {
        // Input is trimmed and parsed as an integer; anything else closes the dialog without
        // moving. The selection is read when the user confirms.
        TextInputDialog(
            title = "移动到第几位", initial = "1", confirmText = "移动",
            onConfirm = { text ->
                text.trim().toIntOrNull()?.let { model.batchMoveToIndex(selectedSongIds.toList(), it) }
                movingToIndex = false
            },
            onDismiss = { movingToIndex = false },
        )
    }
    // Confirming deletes through deleteExternalSong and closes; cancel and outside taps only
    // close.
    deletingSong?.let { song ->
        AlertDialog(
            onDismissRequest = { deletingSong = null },
            title = { Text("删除歌曲") },
            text = { Text("确定从曲库删除「${song.displayTitle}」吗？") },
            confirmButton = { TextButton(onClick = { model.deleteExternalSong(song.id); deletingSong = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { deletingSong = null }) { Text("取消") } },
        )
    }
    // While the name dialog is up, the pick dialogs are hidden but their targets stay set;
    // dismissing the name dialog brings the pick dialog back, and confirming uses the kept
    // targets.
    if (!newPlaylistForAdd) {
        addTargetSong?.let { song ->
            AddToPlaylistDialog(
                song = song,
                playlists = playlists,
                onPick = { pl ->
                    model.addToPlaylist(pl.id, song.id)
                    addTargetSong = null
                    Toast.makeText(context, "已加入「${pl.name}」", Toast.LENGTH_SHORT).show()
                },
                onCreateNew = { newPlaylistForAdd = true },
                onDismiss = { addTargetSong = null },
            )
        }
        // Unlike the single-song dialog, the batch pick closes without a toast.
        batchTargetSongs?.let { songs ->
            BatchAddToPlaylistDialog(
                songs = songs,
                playlists = playlists,
                onPick = { pl ->
                    model.batchAddToPlaylist(songs.map { it.id }, pl.id)
                    batchTargetSongs = null
                },
                onCreateNew = { newPlaylistForAdd = true },
                onDismiss = { batchTargetSongs = null },
            )
        }
    } else {
        // Batch targets are checked first, then the single song; the flag and both targets are
        // cleared afterwards so no pick dialog reopens.
        TextInputDialog(
            title = "新建播放列表", initial = "", confirmText = "创建并加入",
            onConfirm = { name ->
                batchTargetSongs?.let { model.addSongsToNewPlaylist(name, it.map { s -> s.id }) }
                    ?: addTargetSong?.let { model.addToNewPlaylist(name, it.id) }
                newPlaylistForAdd = false
                addTargetSong = null
                batchTargetSongs = null
            },
            onDismiss = { newPlaylistForAdd = false },
        )
    }
}

/** 横屏主页：左侧歌单栏，右侧顶栏按钮、歌曲网格与播放条。 */
@Composable
private fun LandscapeHome(
    vm: AppViewModel,
    allSongs: List<SongEntity>,
    playlists: List<PlaylistEntity>,
    selectedId: Long?,
    problemCounts: Map<Long, Int>,
    batchActions: BatchActions?,
    onCreatePlaylist: () -> Unit,
    onRenamePlaylist: (PlaylistEntity) -> Unit,
    onAppearance: (PlaylistEntity) -> Unit,
    onRenameSong: (SongEntity) -> Unit,
    onAddToPlaylist: (SongEntity) -> Unit,
    onDeleteSong: (SongEntity) -> Unit,
    onClipSong: (SongEntity) -> Unit,
    onShowAddPicker: () -> Unit,
    onOpenNowPlaying: () -> Unit,
    onSettings: () -> Unit,
    onCreate: () -> Unit,
    onOpenSpace: () -> Unit,
    onConvert: () -> Unit,
    onOpenAccount: () -> Unit,
    allowReorder: Boolean,
    audioSeparatePoints: Int?,
    onVocalRemoval: (SongEntity) -> Unit,
) {
    // The grid shows displayedSongs; allSongs, the full library from MainScreen, goes only to
    // PlayerBar.
    val songs by vm.displayedSongs.collectAsState()
    val playerState by vm.playerState.collectAsState()
    val cloudState by vm.cloudState.collectAsState()
    // Remembered locally, so the sidebar starts open again whenever this composable re-enters
    // composition, e.g. after a turn to portrait and back.
    var sidebarOpen by remember { mutableStateOf(true) }
    val selection = batchActions?.selection.orEmpty()
    // Adapts BatchActions to the grid's menu; the health and front/back move actions use the
    // selection captured with b, and a missing remove action becomes a no-op.
    val batchMenu = batchActions?.let { b ->
        BatchMenuSpec(
            selectedCount = b.selectedCount,
            inPlaylist = selectedId != null,
            canMove = b.canMove,
            onAddToPlaylist = b.onAddToPlaylist,
            onCheckHealth = { vm.checkSelectedHealth(b.selection.toList()) },
            onMoveFront = { vm.batchMoveInCurrentList(b.selection.toList(), AppViewModel.BatchMoveTarget.FRONT) },
            onMoveBack = { vm.batchMoveInCurrentList(b.selection.toList(), AppViewModel.BatchMoveTarget.BACK) },
            onMoveIndex = b.onMove,
            onRemoveFromList = b.onRemoveFromList ?: {},
            onDelete = b.onDelete,
            onClearSelection = b.onClear,
        )
    }
    Row(Modifier.fillMaxSize()) {
        if (sidebarOpen) {
            // Fixed at 220 dp, with the rest of the row going to the content column; playlist
            // actions pass the playlist's id to the view model, and health checks cover one
            // playlist or the whole library.
            PlaylistSidebar(
                playlists = playlists,
                selectedId = selectedId,
                onSelect = selectPlaylistAction(vm),
                onCreate = onCreatePlaylist,
                onCollapse = { sidebarOpen = false },
                onRename = onRenamePlaylist,
                onDelete = { vm.deletePlaylist(it.id) },
                onSort = { pl, type -> vm.setPlaylistSort(pl.id, type) },
                onShare = { vm.shareCloudPlaylist(it.id) },
                onSync = { vm.startPlaylistSync(it.id) },
                onBackup = { vm.backupPlaylist(it.id) },
                onReorder = reorderPlaylistsAction(vm),
                modifier = Modifier.width(220.dp).fillMaxHeight(),
                problemCounts = problemCounts,
                onAppearance = onAppearance,
                onCheckHealth = { vm.checkPlaylistHealth(it.id) },
                onCheckLibrary = { vm.checkLibraryHealth() },
            )
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The menu button appears only while the sidebar is collapsed.
                if (!sidebarOpen) {
                    IconButton(onClick = { sidebarOpen = true }) { Icon(Icons.Filled.Menu, "歌单", tint = textPrimary) }
                }
                Text("知予播放器", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Spacer(Modifier.weight(1f))
                val pad = PaddingValues(horizontal = 12.dp)
                StarSecondaryButton(onClick = onOpenSpace, modifier = Modifier.height(38.dp), contentPadding = pad, content = cloudLabelLambda)
                Spacer(Modifier.width(8.dp))
                StarPrimaryButton(onClick = onCreate, modifier = Modifier.height(38.dp), contentPadding = pad, content = AiCreateLabelLambda)
                Spacer(Modifier.width(8.dp))
                StarSecondaryButton(onClick = onConvert, modifier = Modifier.height(38.dp), contentPadding = pad, content = ConvertMp3LabelLambda)
                // The rescan runs in the view model, and the grid picks up the result through
                // displayedSongs.
                IconButton(onClick = { vm.rescan() }) { RefreshIconLambda() }
                IconButton(onClick = onSettings) { SettingsIconLambda() }
                IconButton(onClick = onOpenAccount) {
                    // The account icon's accessibility label follows login state, from
                    // cloudState.user.
                    Icon(
                        Icons.Filled.AccountCircle,
                        contentDescription = if (cloudState.user != null) "我的账号" else "登录",
                        modifier = Modifier.size(24.dp), tint = glowBlue,
                    )
                }
            }
            // Landscape has no search here, so searching is fixed false; inPlaylist and
            // playlistName follow the selected playlist.
            SongGrid(
                songs = songs,
                currentMediaId = playerState.currentMediaId,
                inPlaylist = selectedId != null,
                searching = false,
                onPlaySongs = { items, index -> vm.playSongs(items, index) },
                onAddToPlaylist = onAddToPlaylist,
                onRename = onRenameSong,
                onRemove = { vm.removeFromCurrentPlaylist(it.id) },
                onDelete = onDeleteSong,
                onClipSong = onClipSong,
                onShareSong = vm::shareSong,
                onBackupSong = vm::backupSong,
                onSyncLocalSong = vm::syncSongToLocal,
                onReorder = { vm.reorderCurrentPlaylist(it) },
                // As in portrait, the blank-space menu opens the add picker; its 其他位置 reaches the system pickers.
                onDoubleClickBlank = onShowAddPicker,
                onAddFiles = onShowAddPicker,
                onAddFolder = onShowAddPicker,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                portrait = false,
                selection = selection,
                selectionMode = batchActions != null,
                batch = batchMenu,
                onToggleSelection = { vm.toggleSelection(it.id) },
                onCheckHealth = { vm.checkSingleHealth(it.id) },
                onEnterSelection = { vm.enterSelectionMode(it.id) },
                playlistName = playlists.find { it.id == selectedId }?.name,
                allowReorder = allowReorder,
                audioSeparatePoints = audioSeparatePoints,
                onVocalRemoval = onVocalRemoval,
            )
            // Shown only in selection mode, between the grid and the player bar.
            batchActions?.let { b ->
                BatchActionBar(b.selectedCount, b.canMove, b.canUndo, b.onSelectAll, b.onClear, b.onAddToPlaylist, b.onRemoveFromList, b.onDelete, b.onMove, b.onUndo)
            }
            PlayerBar(vm, allSongs, onOpenNowPlaying)
        }
    }
}

/**
 * Asks the view model whether the converter is allowed, then either opens the gate dialog with the
 * reason or opens the converter with an active promotion's text. Any exception from the check
 * turns into a refusal.
 */
private suspend fun checkConverterAccess(
    vm: AppViewModel,
    converterChecking: androidx.compose.runtime.MutableState<Boolean>,
    converterPromoText: androidx.compose.runtime.MutableState<String?>,
    showConverter: androidx.compose.runtime.MutableState<Boolean>,
    converterGate: androidx.compose.runtime.MutableState<FeatureAccess?>,
) {
    // The check stays in force when it cannot be made: an unreachable server refuses, as a free account is refused.
    val access = runCatching { vm.featureAccess("player.converter") }
        .getOrElse { FeatureAccess("free", null, null, false, "无法确认会员状态，请检查网络后重试", null) }
    // Cleared before branching so that, after a refusal, the next tap can check again.
    converterChecking.value = false
    // allowed is false both for a refused account and for a failed check.
    if (!access.allowed) {
        converterGate.value = access
    } else {
        // A promotion counts only if isActiveNow holds at the moment of the check.
        val promo = access.promo?.takeIf { it.isActiveNow() }
        // The text reads label · note（至 end date）; with no active promotion it is null.
        converterPromoText.value = promo?.let { "${it.label} · ${it.note}（至 ${formatPromoDate(it.endAt)}）" }
        showConverter.value = true
    }
}

private suspend fun checkUpdateInfo(currentVersionCode: Int): UpdateInfo {
    // A thin wrapper; failures propagate to the caller's runCatching.
    return UpdateManager.check(currentVersionCode)
}

/**
 * A stateless singleton used as the pointerInput handler of every full-screen page. It consumes
 * every change of every pointer event, so the home beneath does not react; the loop ends only when
 * the pointerInput coroutine is cancelled as the page leaves composition.
 */
private object ConsumeAllPointerInput : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
            }
        }
    }
}

/**
 * Wraps the view-model call in a plain function value for PlaylistSidebar's onReorder.
 */
private fun reorderPlaylistsAction(vm: AppViewModel): (List<Long>) -> Unit = { ids: List<Long> -> vm.reorderPlaylists(ids) }

/**
 * The same wrapping for the sidebar's onSelect.
 */
private fun selectPlaylistAction(vm: AppViewModel): (Long?) -> Unit = { id: Long? -> vm.selectPlaylist(id) }
