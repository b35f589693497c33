/*
 * Renders the cloud space screen as one scrolling column of cards, each built by Section, which
 * read AppViewModel state flows through collectAsState and hand every button press back to the
 * view model as a method call. Data moves one way: a click calls the view model, the view model
 * updates its flows, and recomposition redraws messages, previews, progress lines and the sync
 * dialog from the new values. The sync, claim, library and package cards render only while
 * cloud.user is non-null, but the server address card renders in both cases. Purely local UI
 * state, such as the playlist awaiting confirmation, a dismissed preview, the selected song set
 * and the file waiting to be saved, lives in remember or rememberSaveable inside each composable.
 */
package com.veltetia.player.ui.account

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetia.player.cloud.SharePreview
import com.veltetia.player.cloud.TransferProgress
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.StarPrimaryButton
import com.veltetia.player.ui.theme.StarSecondaryButton
import com.veltetia.player.ui.theme.TextHint
import com.veltetia.player.ui.theme.TextPrimary
import com.veltetia.player.ui.theme.TextSecondary
import com.veltetia.player.ui.theme.bgDark
import com.veltetia.player.ui.theme.glassSurface
import java.io.File

/**
 * 云空间（主页「乐空间」按钮打开）：同步歌单到云端并生成分享、输入分享码预览并领取、浏览云端曲库拉取所选歌曲、
 * 备份歌单、导出 / 导入备份包、修改服务器地址，以及云端的活动横幅。所有操作经 AppViewModel 完成，
 * 结果写进云端状态的 message，这里显示出来。未登录时只请用户先登录（onOpenAccount 打开账号页）。
 */
@Composable
fun CloudSpacePane(vm: AppViewModel, onBack: () -> Unit, onOpenAccount: () -> Unit) {
    // The context is reused for opening the banner link, writing the clipboard and streaming the
    // exported package through the content resolver.
    val context = LocalContext.current
    val cloud by vm.cloudState.collectAsState()
    val promo by vm.promoBanner.collectAsState()
    // System back goes to the same onBack as the 返回 button.
    BackHandler(onBack = onBack)

    Surface(Modifier.fillMaxSize(), color = bgDark) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) { Text("返回") }
                Text("云空间", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            if (cloud.message.isNotBlank()) Text(cloud.message, color = TextSecondary, fontSize = 12.sp)
            // The banner card appears only when a banner exists and is enabled. Each inner line is
            // hidden on its own when its field is blank or zero.
            promo?.takeIf { it.enabled }?.let { banner ->
                Section(banner.title) {
                    if (banner.subtitle.isNotBlank()) Text(banner.subtitle, color = TextSecondary, fontSize = 12.sp)
                    // An endsAt of zero or less means no deadline, so the date line is skipped.
                    if (banner.endsAt > 0) Text("截至 ${formatPromoDate(banner.endsAt)}", color = TextHint, fontSize = 11.sp)
                    if (banner.button.isNotBlank() && banner.link.isNotBlank()) {
                        // The button needs both a label and a link. runCatching keeps a link with
                        // no matching activity from crashing the screen, and the new-task flag is
                        // added to the view intent.
                        StarPrimaryButton(onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(banner.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        }) { Text(banner.button, fontSize = 12.sp) }
                    }
                }
            }
            // Copying cloud.user into a local val lets the null check smart-cast it.
            val user = cloud.user
            if (user == null) {
                Section("登录后使用云空间") {
                    Text("同步歌单、分享与领取、云端曲库都需要先登录账号。", color = TextHint, fontSize = 12.sp)
                    StarPrimaryButton(onClick = onOpenAccount) { Text("登录") }
                }
            } else {
                cloud.usage?.let { usage ->
                    Text("云端已用 ${formatBytes(usage.usedBytes)} / ${formatBytes(usage.quotaBytes)}，共 ${usage.fileCount} 个文件", color = TextHint, fontSize = 12.sp)
                }
                SyncSection(vm, context)
                ClaimSection(vm)
                LibrarySection(vm)
                PackageSection(vm, context)
            }
            // Placed outside the user branch so the address can be changed before logging in.
            ServerSection(vm)
        }
    }
}

/**
 * 歌单列表：点「同步」先分析（对话框「开始同步」显示要上传多少），「开始」后带进度上传；
 * 已同步的歌单可「分享」（分享码与链接，链接自动复制）；任一歌单可「备份」。
 */
@Composable
private fun SyncSection(vm: AppViewModel, context: Context) {
    val playlists by vm.playlists.collectAsState()
    val analyzing by vm.syncAnalyzing.collectAsState()
    val analysis by vm.syncAnalysis.collectAsState()
    val progress by vm.syncProgress.collectAsState()
    val synced by vm.syncedPlaylistIds.collectAsState()
    val shareLoading by vm.shareLoading.collectAsState()
    val share by vm.shareResult.collectAsState()
    // A non-null id means the confirm dialog is open for that playlist. It is set in the same
    // click that starts the analysis.
    var confirmId by remember { mutableStateOf<Long?>(null) }
    // Keyed on the share result, so each new distinct result copies its url once, and
    // recompositions with an equal value do not copy again. A null result copies nothing.
    LaunchedEffect(share) { share?.let { copyText(context, it.url) } }

    Section("同步歌单") {
        if (playlists.isEmpty()) Text("还没有歌单", color = TextHint, fontSize = 12.sp)
        playlists.forEach { pl ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(pl.name + if (pl.id in synced) "（已同步）" else "", color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                // Disabled while any upload progress exists, so this screen starts at most one
                // sync at a time.
                StarSecondaryButton(onClick = { confirmId = pl.id; vm.analyzePlaylistSync(pl.id) }, enabled = progress == null) { Text("同步", fontSize = 12.sp) }
                if (pl.id in synced) {
                    StarSecondaryButton(onClick = { vm.shareCloudPlaylist(pl.id) }, enabled = !shareLoading) { Text("分享", fontSize = 12.sp) }
                }
                StarSecondaryButton(onClick = { vm.backupPlaylist(pl.id) }) { Text("备份", fontSize = 12.sp) }
            }
        }
        progress?.let { ProgressLine("上传", it) }
        share?.let { s ->
            CopyRow("分享码：${s.code}", context, s.code)
            CopyRow("链接：${s.url}", context, s.url)
        }
    }
    // The dialog is composed only while confirmId is set. The early return skips it otherwise.
    val id = confirmId ?: return
    AlertDialog(
        onDismissRequest = { confirmId = null },
        title = { Text("开始同步") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                val a = analysis
                // analyzing is tested first, so older numbers are hidden during a re-analysis. A
                // null analysis after analyzing ends is shown as a failure.
                when {
                    analyzing -> Text("正在分析歌单…", color = TextHint, fontSize = 12.sp)
                    a == null -> Text("分析失败，可重试", color = TextHint, fontSize = 12.sp)
                    else -> {
                        Text(
                            "共 ${a.totalSongs} 首，可读取 ${a.readableSongs} 首（${formatBytes(a.totalBytes)}）；" +
                                "需上传 ${a.uploadCount} 首（${formatBytes(a.uploadBytes)}），云端已有 ${a.remoteCount} 首",
                            fontSize = 13.sp,
                        )
                        if (a.unreadableCount > 0) {
                            Text("${a.unreadableCount} 首无法读取：${a.unreadableTitles.joinToString("、")}", color = TextHint, fontSize = 11.sp)
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (analysis != null) {
                // confirmId is cleared before the sync starts, which closes the dialog. id was
                // captured above and stays valid. The confirm slot shows 开始 or 重试 depending on
                // whether an analysis exists, and both are disabled while analyzing.
                TextButton(onClick = { confirmId = null; vm.startPlaylistSync(id) }, enabled = !analyzing) { Text("开始") }
            } else {
                TextButton(onClick = { vm.analyzePlaylistSync(id) }, enabled = !analyzing) { Text("重试") }
            }
        },
        dismissButton = { TextButton(onClick = { confirmId = null }) { Text("取消") } },
    )
}

/** 输入分享码或链接 → 预览 → 领取（带进度），领取的歌单合并到本机。 */
@Composable
private fun ClaimSection(vm: AppViewModel) {
    val loading by vm.sharePreviewLoading.collectAsState()
    val preview by vm.sharePreview.collectAsState()
    val progress by vm.claimProgress.collectAsState()
    // The typed code survives recreation. The dismissed preview lives in remember and resets when
    // the section leaves composition.
    var input by rememberSaveable { mutableStateOf("") }
    // 「取消」只在本页收起这份预览。
    var dismissed by remember { mutableStateOf<SharePreview?>(null) }

    Section("领取分享") {
        OutlinedTextField(input, { input = it }, label = { Text("分享码或链接") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Input is trimmed before previewing. The button is disabled for blank input or while a
        // preview is loading.
        StarSecondaryButton(onClick = { vm.previewCloudShare(input.trim()) }, enabled = input.isNotBlank() && !loading) { Text("预览") }
        if (loading) Text("正在读取分享…", color = TextHint, fontSize = 12.sp)
        // Comparison is by equality, so only the dismissed preview stays hidden. If preview A was
        // dismissed and B then arrives, B shows. A re-emitted A that is equal stays hidden.
        preview?.takeIf { it != dismissed }?.let { p ->
            Text("《${p.playlistName}》 · ${p.authorName} · ${p.songCount} 首 · ${formatBytes(p.totalBytes)}", color = TextPrimary, fontSize = 13.sp)
            if (p.note.isNotBlank()) Text(p.note, color = TextSecondary, fontSize = 12.sp)
            // A blank displayTitle falls back to title.
            p.songs.forEach { Text(it.displayTitle.ifBlank { it.title } + " - " + it.artist, color = TextHint, fontSize = 11.sp) }
            progress?.let { ProgressLine("下载", it) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons lock while a download is in progress, so the preview cannot be
                // claimed twice or hidden mid-claim.
                StarPrimaryButton(onClick = { vm.claimPreviewedShare() }, enabled = progress == null) { Text("领取") }
                StarSecondaryButton(onClick = { dismissed = p }, enabled = progress == null) { Text("取消") }
            }
        }
    }
}

/** 浏览云端曲库，勾选歌曲后拉取到本机。 */
@Composable
private fun LibrarySection(vm: AppViewModel) {
    val library by vm.remoteLibrary.collectAsState()
    val loading by vm.remoteLibraryLoading.collectAsState()
    val progress by vm.pullProgress.collectAsState()
    // The label changes to 重试 only after a read was attempted, finished loading, and left library
    // null.
    var tried by rememberSaveable { mutableStateOf(false) }
    // Selection holds song uuids, not list positions.
    var selected by remember { mutableStateOf(emptySet<String>()) }

    Section("云端曲库") {
        StarSecondaryButton(onClick = { tried = true; vm.pullCloudLibrary() }, enabled = !loading) {
            Text(if (tried && library == null && !loading) "重试" else "读取云端曲库")
        }
        if (loading) Text("正在读取云端曲库…", color = TextHint, fontSize = 12.sp)
        // return@Section leaves the card's lambda, so nothing below renders until a library is
        // loaded.
        val songs = library?.songs ?: return@Section
        if (songs.isEmpty()) Text("云端还没有可拉取的歌曲", color = TextHint, fontSize = 12.sp)
        songs.forEach { song ->
            val checked = song.uuid in selected
            // toggle uses this composition's checked value and is shared by the row click and the
            // checkbox.
            val toggle = { selected = if (checked) selected - song.uuid else selected + song.uuid }
            Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked, { toggle() })
                Text(song.displayTitle.ifBlank { song.title } + " - " + song.artist, color = TextPrimary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(formatBytes(song.fileSize), color = TextHint, fontSize = 11.sp)
            }
        }
        progress?.let { ProgressLine("下载", it) }
        if (songs.isNotEmpty()) {
            // Sends the current uuid set. The button is disabled when nothing is selected or a
            // pull is running.
            StarPrimaryButton(onClick = { vm.pullSelectedCloudSongs(selected) }, enabled = selected.isNotEmpty() && progress == null) {
                Text("拉取所选（${selected.size}）")
            }
        }
    }
}

/** 备份包：导出为 zip 文件（用户选保存位置），或从文件导入并合并到本机曲库。 */
@Composable
private fun PackageSection(vm: AppViewModel, context: Context) {
    // Holds the file produced by export until the save picker returns.
    var exported by remember { mutableStateOf<File?>(null) }
    // exported is read and cleared first, so a cancelled picker leaves no stale file. Copying
    // happens only when both a uri and a file are present. runCatching also absorbs a null stream
    // from the forced !! and any I/O failure.
    val save = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val file = exported
        exported = null
        if (uri != null && file != null) {
            runCatching { context.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } } }
        }
    }
    // A null uri (picker cancelled) is ignored.
    val open = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { vm.importCloudPackage(it) }
    }
    Section("备份包") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The file is stored before the save picker is launched, because the picker's result
            // callback reads exported. file.name becomes the suggested document name.
            StarSecondaryButton(onClick = { vm.exportCloudPackage { file -> exported = file; save.launch(file.name) } }) { Text("导出备份包") }
            // octet-stream is accepted as well, so zip files reported with a generic type stay
            // selectable.
            StarSecondaryButton(onClick = { open.launch(arrayOf("application/zip", "application/octet-stream")) }) { Text("导入备份包") }
        }
    }
}

/** 云端服务器地址；留空恢复默认。 */
@Composable
private fun ServerSection(vm: AppViewModel) {
    var url by rememberSaveable { mutableStateOf(vm.cloudBaseUrl) }
    Section("服务器地址") {
        OutlinedTextField(url, { url = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The field re-reads cloudBaseUrl after saving, so it shows whatever value setCloudBaseUrl
        // kept, for example the default after a blank entry.
        StarSecondaryButton(onClick = { vm.setCloudBaseUrl(url); url = vm.cloudBaseUrl }) { Text("保存") }
    }
}

@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Shared card frame: a bold title followed by the caller's content, spaced 8dp in a
    // ColumnScope so children can use weight.
    Column(Modifier.fillMaxWidth().glassSurface().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

@Composable
private fun ProgressLine(label: String, progress: TransferProgress) {
    // percent drives both the text and the bar. For example, 45 becomes a 0.45 fraction.
    Text("$label ${progress.completed}/${progress.total} · ${progress.percent}%", color = TextSecondary, fontSize = 12.sp)
    LinearProgressIndicator(progress = { progress.percent / 100f }, modifier = Modifier.fillMaxWidth())
}

@Composable
private fun CopyRow(text: String, context: Context, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(text, color = TextPrimary, fontSize = 12.sp, modifier = Modifier.weight(1f))
        // Padding of 4dp on an empty spacer yields an 8dp gap between text and button.
        Spacer(Modifier.padding(4.dp))
        StarSecondaryButton(onClick = { copyText(context, value) }) { Text("复制", fontSize = 12.sp) }
    }
}

private fun copyText(context: Context, text: String) {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "veltetia" is only the clip's label. The copied content is the plain text.
    cm.setPrimaryClip(ClipData.newPlainText("veltetia", text))
}

/**
 * At or above 1 MiB it prints MB with one decimal, so 1572864 becomes "1.5 MB". Below that it
 * rounds up to whole KB: 1 byte gives 1 KB, 1025 gives 2 KB, and 0 gives 0 KB. String.format uses
 * the default locale's decimal mark.
 */
private fun formatBytes(bytes: Long): String =
    if (bytes >= 1024 * 1024) String.format("%.1f MB", bytes / 1048576.0) else "${(bytes + 1023) / 1024} KB"
