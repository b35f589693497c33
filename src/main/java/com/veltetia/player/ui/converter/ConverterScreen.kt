/*
 * Hosts a local converter web page in a WebView and links it to native file picking, converter
 * settings, history and playlist actions. ConverterScreen serves the page's assets through
 * WebViewAssetLoader under an https origin and registers ConverterJsInterface as VeltetiaNative.
 * Page requests come back through callbacks that the screen installs in a LaunchedEffect. Picked
 * files are read on the IO dispatcher by readUriAsBase64 and pushed into the page as base64
 * through VeltetiaBridge calls. Requests to add converted songs to playlists go through
 * locateConvertedSong, which polls the library, and then drive three dialogs that share
 * addTargetSong, batchTargetSongs and showNewPlaylistDialog.
 */
package com.veltetia.player.ui.converter

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.ui.AppViewModel
import com.veltetia.player.ui.theme.TextPrimary
import com.veltetia.player.ui.theme.glassSurface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * promoText appears as a banner only when it is not blank. onDismiss is called by the header back
 * button, and by system back once the WebView has no history left.
 */
@Composable
fun ConverterScreen(
    vm: AppViewModel,
    promoText: String? = null,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // These settings are read each time a page load finishes and are written from the page's
    // setting requests.
    val appSettings = SettingsStore.get(context)
    val scope = rememberCoroutineScope()

    // Stays null until the AndroidView factory runs. Until then, picker results return early and
    // history requests do nothing.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // Remembered so the object registered with addJavascriptInterface is the same one whose
    // callbacks the LaunchedEffect below assigns.
    val jsInterface = remember { ConverterJsInterface(context, vm) }
    // Holds the one song for the single-add dialog. batchTargetSongs holds the songs for the batch
    // dialog. The new-playlist dialog uses whichever is set, and prefers the batch.
    var addTargetSong by remember { mutableStateOf<SongEntity?>(null) }
    var batchTargetSongs by remember { mutableStateOf<List<SongEntity>?>(null) }
    var showNewPlaylistDialog by remember { mutableStateOf(false) }
    val playlists by vm.playlists.collectAsState()

    // A cancelled picker returns an empty list, so neither addFile nor start() is sent to the
    // page.
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        val wv = webView ?: return@rememberLauncherForActivityResult
        // Each readable file goes to VeltetiaBridge.addFile with its source remembered, so outputFolder
        // can find the source's folder; unreadable ones are skipped with a toast. start() runs after the last one.
        scope.launch {
            for (uri in uris) {
                // Each file is read fully into memory before the next URI is handled, so files
                // reach the page in the order they were picked.
                readUriAsBase64(context, uri)?.let { (name, size, b64) ->
                    jsInterface.rememberSource(name, uri)
                    // JSONObject.quote turns the name and data into quoted, escaped JS string
                    // literals, so quotes or backslashes can't end the literal early. The size is
                    // inserted as a bare number.
                    val n = JSONObject.quote(name)
                    val d = JSONObject.quote(b64)
                    wv.evaluateJavascript("javascript:VeltetiaBridge.addFile($n, $size, $d)", null)
                } ?: Toast.makeText(context, "有文件无法读取，已跳过", Toast.LENGTH_SHORT).show()
            }
            // start() still runs when every URI was skipped.
            wv.evaluateJavascript("javascript:VeltetiaBridge.start()", null)
        }
    }

    // Keyed on Unit, so the callbacks are installed once while the screen stays composed. They
    // only write remembered state, so their results show up on later recompositions.
    LaunchedEffect(Unit) {
        jsInterface.onPickFilesRequest = {
            filePickerLauncher.launch(arrayOf("audio/*", "*/*"))
        }
        // The last two arguments are ignored. The title given here is matched only when
        // mediaStoreId is not positive.
        jsInterface.onAddToPlaylistRequest = { mediaStoreId, name, title, _, _ ->
            scope.launch {
                // A song not found leaves addTargetSong unchanged and shows the retry toast.
                val song = locateConvertedSong(vm, mediaStoreId, name, title)
                if (song == null) {
                    Toast.makeText(context, "歌曲还在处理，请稍后再试", Toast.LENGTH_SHORT).show()
                } else {
                    addTargetSong = song
                }
            }
        }
        jsInterface.onBatchAddToPlaylistRequest = { mediaStoreIds, names ->
            scope.launch {
                // Every converted file is looked up at once; the results keep the input order. Both
                // lists are read with the same index (ConverterJsInterface keeps them the same length).
                val found = coroutineScope {
                    // One async per file, so the lookups poll in parallel, and the whole batch
                    // waits about as long as the slowest single lookup.
                    mediaStoreIds.indices.map { index ->
                        async {
                            // The title is the name up to its first dot. For example,
                            // "live.take2.flac" gives "live".
                            locateConvertedSong(
                                vm,
                                mediaStoreIds[index],
                                names[index],
                                names[index].substringBefore('.'),
                            )
                        }
                    }.map { it.await() }
                }
                // Unfound entries are dropped, and entries that resolve to the same song id
                // collapse to one. The toast appears only when nothing at all was found.
                val songs = found.filterNotNull().distinctBy { it.id }
                if (songs.isEmpty()) {
                    Toast.makeText(context, "歌曲还在处理，请稍后再试", Toast.LENGTH_SHORT).show()
                } else {
                    batchTargetSongs = songs
                }
            }
        }
        // Values arrive as strings. Any casing of "true" with surrounding spaces counts as true,
        // and anything else as false. A kbps that isn't an integer, such as "192k", is ignored,
        // and so is any unknown type.
        jsInterface.onConverterSettingRequest = { type, value ->
            when (type) {
                "autoImport" -> appSettings.converterAutoImport = value.trim().equals("true", ignoreCase = true)
                "outputFolder" -> appSettings.converterOutputToMusicFolder = value.trim().equals("true", ignoreCase = true)
                "kbps" -> value.trim().toIntOrNull()?.let { appSettings.converterKbps = it }
            }
        }
        // readHistoryJson's text is spliced into the script as-is, so it must already be a valid
        // JS expression.
        jsInterface.onHistoryRequest = {
            webView?.evaluateJavascript(
                "javascript:VeltetiaBridge.setHistory(${jsInterface.readHistoryJson()})",
                null
            )
        }
    }

    // Steps back through the page's own history first and leaves the screen only when there is
    // nothing to go back to.
    BackHandler(onBack = {
        val wv = webView
        if (wv != null && wv.canGoBack()) wv.goBack() else onDismiss()
    })

    Column(Modifier.fillMaxSize()) {
        // Themed header bar
        Row(
            Modifier
                .fillMaxWidth()
                .height(52.dp)
                .glassSurface(shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, 16.dp, 16.dp), elevation = 8.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unlike system back, this button leaves at once, whatever the WebView's history
            // holds.
            androidx.compose.material3.IconButton(onClick = onDismiss) {
                androidx.compose.material3.Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = TextPrimary,
                )
            }
            Text(
                "格式转换",
                color = TextPrimary,
                fontSize = 17.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
            )
        }
        // A null or blank promo shows no banner, and long text is cut to two lines.
        promoText?.takeIf { it.isNotBlank() }?.let { text ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(androidx.compose.ui.graphics.Color(0xFF7A4A08))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = text,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 12.sp,
                    maxLines = 2,
                )
            }
        }
        // The factory runs once for the view. Recomposition does not rebuild the WebView or reload
        // the page.
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // The page's scripts and the bridge calls need JavaScript. DOM storage lets
                    // the page use localStorage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.allowFileAccess = false
                    // Use WebViewAssetLoader so the local HTML is served from its
                    // OWN secure http(s) origin instead of file://.
                    val assetLoader = WebViewAssetLoader.Builder()
                        .addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(ctx))
                        .build()
                    // Both overloads hand the URL to the loader. For URLs outside the loader's
                    // domain and paths it returns null, and the WebView loads those normally.
                    webViewClient = object : WebViewClient() {
                        override fun shouldInterceptRequest(
                            view: WebView,
                            request: WebResourceRequest,
                        ): WebResourceResponse? {
                            return assetLoader.shouldInterceptRequest(request.url)
                        }

                        // This older overload is the one some WebView versions call, so it is
                        // overridden as well.
                        @Suppress("OVERRIDE_DEPRECATION")
                        override fun shouldInterceptRequest(
                            view: WebView,
                            url: String,
                        ): WebResourceResponse? {
                            return assetLoader.shouldInterceptRequest(Uri.parse(url))
                        }

                        // Once the page is loaded, the stored kbps, auto import and output folder
                        // settings are pushed to VeltetiaBridge.setSettings, and the page's
                        // onConverterSetting callback is joined to the native postConverterSetting.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // Without a view there is nowhere to push settings, so nothing is
                            // sent.
                            if (view == null) return
                            // Kotlin's string templates write the Int and the two Booleans as JS
                            // literals, for example setSettings(192,true,false). This runs after
                            // every finished load, reloads included.
                            view.evaluateJavascript(
                                "javascript:VeltetiaBridge.setSettings(" +
                                    "${appSettings.converterKbps},${appSettings.converterAutoImport},${appSettings.converterOutputToMusicFolder})",
                                null,
                            )
                            // The hook is installed only if VeltetiaNative exposes postConverterSetting. Keys and values
                            // are sent as strings, and any error is ignored.
                            view.evaluateJavascript(
                                "javascript:(function(){try{var n=window.VeltetiaNative;if(!n||!n.postConverterSetting)return;" +
                                    "n.onConverterSetting=function(k,v){n.postConverterSetting(String(k),String(v));};}catch(e){}})()",
                                null,
                            )
                        }
                    }
                    // The name must match window.VeltetiaNative, which the script injected in
                    // onPageFinished reads.
                    addJavascriptInterface(jsInterface, "VeltetiaNative")
                    // The "/" path handler maps this URL to converter-app.html at the root of the
                    // app's assets.
                    loadUrl("https://appassets.androidplatform.net/converter-app.html")
                    // Setting state here triggers a recomposition, after which picker results and
                    // history requests can reach the page.
                    webView = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )

        // Add-to-playlist dialogs, hidden while the new-playlist dialog is open
        if (!showNewPlaylistDialog) {
            // Choosing "create new" keeps addTargetSong set so the new-playlist dialog knows which
            // song to add. Picking a playlist adds the song and clears the target.
            addTargetSong?.let { song ->
                com.veltetia.player.ui.components.AddToPlaylistDialog(
                    song = song,
                    playlists = playlists,
                    onPick = { pl ->
                        vm.addToPlaylist(pl.id, song.id)
                        addTargetSong = null
                        Toast.makeText(context, "已加入「${pl.name}」", Toast.LENGTH_SHORT).show()
                    },
                    onCreateNew = { showNewPlaylistDialog = true },
                    onDismiss = { addTargetSong = null },
                )
            }
        }

        if (!showNewPlaylistDialog) {
            // The batch counterpart of the dialog above. It can show at the same time if both
            // targets happen to be set.
            batchTargetSongs?.let { songs ->
                com.veltetia.player.ui.components.BatchAddToPlaylistDialog(
                    songs = songs,
                    playlists = playlists,
                    onPick = { pl ->
                        vm.addSongsToPlaylist(pl.id, songs.map { it.id })
                        batchTargetSongs = null
                        Toast.makeText(context, "已将 ${songs.size} 首加入「${pl.name}」", Toast.LENGTH_SHORT).show()
                    },
                    onCreateNew = { showNewPlaylistDialog = true },
                    onDismiss = { batchTargetSongs = null },
                )
            }
        }

        // Replaces whichever add dialog was open. Dismissing it only clears the flag, so the
        // pending add dialog shows again.
        if (showNewPlaylistDialog) {
            val song = addTargetSong
            val songs = batchTargetSongs
            com.veltetia.player.ui.components.TextInputDialog(
                title = "新建播放列表",
                initial = "",
                confirmText = "创建并加入",
                onConfirm = { name ->
                    val addedCount = when {
                        // When both a batch and a single song are pending, the batch is added.
                        // Both targets are cleared afterwards either way.
                        songs != null -> {
                            vm.addSongsToNewPlaylist(name, songs.map { it.id })
                            songs.size
                        }
                        song != null -> {
                            vm.addToNewPlaylist(name, song.id)
                            1
                        }
                        else -> 0
                    }
                    showNewPlaylistDialog = false
                    addTargetSong = null
                    batchTargetSongs = null
                    Toast.makeText(context, "已创建「$name」并加入 $addedCount 首", Toast.LENGTH_SHORT).show()
                },
                onDismiss = { showNewPlaylistDialog = false },
            )
        }
    }
}

/**
 * Returns the display name, the size and the base64 of the whole content. It returns null if
 * opening the stream fails or any step throws. Runs on the IO dispatcher.
 */
private suspend fun readUriAsBase64(
    context: Context,
    uri: Uri,
): Triple<String, Long, String>? = withContext(Dispatchers.IO) {
    runCatching {
        // These defaults hold when the provider returns no row or lacks a column. The size stays 0
        // when unknown.
        var name = "unknown"
        var size = 0L
        // A null projection asks the provider for all of its columns. use closes the cursor.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIdx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (cursor.moveToFirst()) {
                if (nameIdx >= 0) name = cursor.getString(nameIdx) ?: "unknown"
                if (sizeIdx >= 0) size = cursor.getLong(sizeIdx)
            }
        }
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            val buf = ByteArray(64 shl 10)
            val out = java.io.ByteArrayOutputStream()
            // Reads until read returns -1. The whole file is held in memory, and the base64 text
            // is about 4/3 of its size, so a 3 MB file gives a string of about 4 MB.
            while (true) {
                val n = input.read(buf)
                if (n == -1) break
                out.write(buf, 0, n)
            }
            out.toByteArray()
        } ?: return@runCatching null
        // NO_WRAP leaves out line breaks, so the data fits in a single-line JS string literal.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        Triple(name, size, b64)
    }.getOrNull()
}

/**
 * Polls the library up to 12 times, waiting 500 ms after each miss, so it takes about 6 seconds
 * before giving up with null.
 */
private suspend fun locateConvertedSong(
    vm: AppViewModel,
    mediaStoreId: Long,
    name: String,
    title: String,
): SongEntity? {
    repeat(12) {
        // Only a positive id is looked up, and such a song is waited for by its id alone: the name
        // and title match would find the converted file's source of the same title. Zero or
        // negative skips straight to that match.
        val song = if (mediaStoreId > 0L) vm.findSongByMediaStoreId(mediaStoreId) else vm.allSongs.value.firstOrNull {
            // Keeps the part before the first dot, trimmed. For example, "My Song.mp3" gives "My
            // Song". A song matches on its title, its displayTitle, or the last segment of its
            // dataPath equalling name.
            val baseTitle = title.substringBefore('.').trim()
            it.title == baseTitle || it.displayTitle == baseTitle || it.dataPath.substringAfterLast('/') == name
        }
        if (song != null) return song
        // The wait also follows the twelfth miss, so a failed lookup takes the full 6 seconds.
        kotlinx.coroutines.delay(500)
    }
    return null
}
