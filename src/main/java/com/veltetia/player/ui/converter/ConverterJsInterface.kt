/*
 * Bridges a converter WebView's JavaScript to native code: requests for file picking, settings,
 * history and playlist additions are reposted to the main thread as optional host callbacks. A
 * finished conversion arrives as Base64 MP3 data, which is decoded on an IO coroutine and inserted
 * into MediaStore. The output folder follows the source file's own relative path, found from URIs
 * recorded earlier by rememberSource, when the setting allows it and the device runs Android 10 or
 * newer; otherwise a fixed Music subfolder is used. Saved media ids are kept by name so later
 * playlist requests can map names to song ids. Every success or failure is prepended to a JSON
 * history file under filesDir, guarded by one lock.
 */
package com.veltetia.player.ui.converter

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.veltetia.player.data.settings.SettingsStore
import com.veltetia.player.ui.AppViewModel

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 音频转换器 WebView 的 JS↔原生 通信桥。
 */
class ConverterJsInterface(
    private val context: Context,
    private val vm: AppViewModel,
) {
    /**
     * Pairs the inserted URI with the relative path that actually succeeded, so history shows the
     * fallback folder when the preferred one failed.
     */
    private data class SavedAudio(val uri: Uri, val relativePath: String)

    /**
     * Keyed by the name argument of onComplete and filled only for positive parsed ids; concurrent
     * because IO coroutines write it while JavaScript bridge threads read it.
     */
    private val savedMediaIds = ConcurrentHashMap<String, Long>()
    /**
     * Looked up in onComplete by sourceName, or by name when sourceName is blank.
     */
    private val sourceUris = ConcurrentHashMap<String, Uri>()
    /**
     * JavascriptInterface methods run off the main thread, so callbacks and toasts are posted
     * through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 单文件加入歌单的回调；null 时不处理。 */
    var onAddToPlaylistRequest: ((Long, String, String, String, String) -> Unit)? = null

    /** 批量加入歌单的回调。 */
    var onBatchAddToPlaylistRequest: ((List<Long>, List<String>) -> Unit)? = null

    /** 处理 JS 转换设置请求。 */
    var onConverterSettingRequest: ((String, String) -> Unit)? = null

    /** 处理 JS 选文件请求。 */
    var onPickFilesRequest: (() -> Unit)? = null

    /** 处理 JS 读取转换历史请求。 */
    var onHistoryRequest: (() -> Unit)? = null

    /** 按文件名记录转换来源 URI，用于解析输出目录。 */
    fun rememberSource(name: String, uri: Uri) {
        // A later call with the same name replaces the earlier URI.
        sourceUris[name] = uri
    }

    @JavascriptInterface
    fun pickFiles() {
        // The callback is read when the post runs, so a callback set after this call still fires,
        // and a null one does nothing.
        mainHandler.post { onPickFilesRequest?.invoke() }
    }

    @JavascriptInterface
    fun onComplete(name: String, base64Mp3: String, title: String, artist: String, album: String, sourceName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Malformed Base64 throws here; the catch below records it as a failed conversion.
                val mp3Data = Base64.decode(base64Mp3, Base64.DEFAULT)
                // Example: title "Song" gives "Song.mp3"; with a blank title, name "clip.flac"
                // gives "clip.mp3", and a name with no dot such as "clip" also gives "clip.mp3".
                val outputName = if (title.isNotBlank()) "$title.mp3"
                else name.substringBeforeLast('.') + ".mp3"
                // Only on Q and later, because RELATIVE_PATH is written only there; a null result
                // leaves only the default folder as a candidate.
                val preferredRelativePath = if (SettingsStore.get(context).converterOutputToMusicFolder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    resolveSourceRelativePath(sourceUris[sourceName.ifBlank { name }])
                } else {
                    null
                }
                // Null only when every candidate folder failed to insert.
                val savedAudio = writeToMediaStore(outputName, title, artist, album, mp3Data, preferredRelativePath)
                    ?: throw IllegalStateException("无法写入 MP3 文件")
                // parseId throws for a URI whose last segment is not numeric; the id then stays -1
                // and is not stored, so playlist requests report -1 for this name.
                val songId = runCatching { ContentUris.parseId(savedAudio.uri) }.getOrDefault(-1L)
                if (songId > 0) savedMediaIds[name] = songId
                // The stored path is the relative folder plus the file name, e.g. "Music/Pop/" and
                // "Song.mp3" give "Music/Pop/Song.mp3".
                recordHistory(outputName, true, savedAudio.relativePath + outputName, "")
                mainHandler.post {
                    Toast.makeText(context, "转换完成：$outputName", Toast.LENGTH_SHORT).show()
                    // The auto-import setting is read again on the main thread when the post runs.
                    if (SettingsStore.get(context).converterAutoImport) vm.rescan()
                }
            } catch (e: Exception) {
                // Failures are recorded under the input name, not the derived output name.
                recordHistory(name, false, "", e.message ?: "")
                mainHandler.post { Toast.makeText(context, "写入文件失败：${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    @JavascriptInterface
    fun onError(name: String, error: String) {
        // History is written on IO while the toast is posted separately, so the two have no fixed
        // order.
        CoroutineScope(Dispatchers.IO).launch { recordHistory(name, false, "", error) }
        mainHandler.post { Toast.makeText(context, "转换失败：$error", Toast.LENGTH_SHORT).show() }
    }

    /**
     * 单文件加入歌单。songId==-1 表示尚未收录。
     */
    @JavascriptInterface
    fun addToPlaylist(name: String, title: String, artist: String, album: String) {
        // -1 when onComplete has stored no positive id under this name.
        val songId = savedMediaIds[name] ?: -1L
        mainHandler.post { onAddToPlaylistRequest?.invoke(songId, name, title, artist, album) }
    }

    /**
     * 批量加入歌单：接收 JSON 数组字符串 `["a.mp3","b.mp3"]`，映射到已收录 songId。
     * - songIds: songId 列表（未收录的为 -1）
     * - fileNames: 对应的文件名列表（与 songIds 1:1 对齐）
     */
    @JavascriptInterface
    fun addAllToPlaylist(namesJson: String) {
        // Malformed JSON yields an empty list; blank entries are dropped before ids are mapped, so
        // ids and names stay aligned, e.g. ["a.mp3",""] gives names ["a.mp3"].
        val names: List<String> = runCatching {
            val arr = org.json.JSONArray(namesJson)
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        }.getOrElse { emptyList() }
        val ids = names.map { name -> savedMediaIds[name] ?: -1L }
        // Still invoked with empty lists when the input could not be parsed.
        mainHandler.post { onBatchAddToPlaylistRequest?.invoke(ids, names) }
    }

    @JavascriptInterface
    fun onConverterSetting(setting: String, value: String) {
        mainHandler.post { onConverterSettingRequest?.invoke(setting, value) }
    }

    @JavascriptInterface
    fun postConverterSetting(setting: String, value: String) = onConverterSetting(setting, value)

    @JavascriptInterface
    fun supportsSettings(): Boolean = true

    @JavascriptInterface
    fun requestHistory() {
        mainHandler.post { onHistoryRequest?.invoke() }
    }

    // ── 转换历史持久化 ────────────────────────────────────────────────────────

    private val historyLock = Any()
    /**
     * Builds a new File handle on each call; callers hold historyLock around every read and write.
     */
    private fun getHistoryFile(): File = File(context.filesDir, "converter-history.json")

    /**
     * Returns "[]" when the file is missing or unreadable; existing text is returned without being
     * parsed.
     */
    fun readHistoryJson(): String = synchronized(historyLock) {
        try { if (getHistoryFile().exists()) getHistoryFile().readText() else "[]" }
        catch (_: Throwable) { "[]" }
    }

    /**
     * The lock keeps concurrent onComplete and onError coroutines from interleaving
     * read-modify-write cycles; runCatching means an unparsable file or a write error leaves the
     * file as it was.
     */
    private fun recordHistory(name: String, ok: Boolean, path: String, error: String) {
        synchronized(historyLock) {
            runCatching {
                val arr = if (getHistoryFile().exists()) org.json.JSONArray(getHistoryFile().readText())
                else org.json.JSONArray()
                val entry = org.json.JSONObject().apply {
                    put("name", name)
                    // Minute precision in the device's default locale.
                    put("time", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date()))
                    put("ok", ok)
                    put("path", path)
                    put("error", error)
                }
                // The new entry goes first, followed by at most 199 old ones, so the list is
                // newest-first with at most 200 entries; e.g. 250 existing entries become the new
                // one plus the first 199.
                val updated = org.json.JSONArray().apply {
                    put(entry)
                    val max = 199
                    for (i in 0 until minOf(arr.length(), max)) put(arr.get(i))
                }
                getHistoryFile().writeText(updated.toString())
            }
        }
    }

    // ── MediaStore 写入 ──────────────────────────────────────────────────────

    private fun writeToMediaStore(
        displayName: String,
        title: String,
        artist: String,
        album: String,
        bytes: ByteArray,
        preferredRelativePath: String?,
    ): SavedAudio? {
        // Candidates are the preferred folder, then the default; distinct skips a second attempt
        // when they are equal, and the first insert that returns a URI wins, with exceptions
        // treated like null.
        return buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && preferredRelativePath != null) {
                add(preferredRelativePath)
            }
            add(DEFAULT_RELATIVE_PATH)
        }.distinct().firstNotNullOfOrNull { relativePath ->
            runCatching { insertAudio(displayName, title, artist, album, bytes, relativePath) }
                .getOrNull()
                ?.let { uri -> SavedAudio(uri, relativePath) }
        }
    }

    /**
     * On Q and later the row is inserted pending, written, then un-pended, so other apps do not
     * see a half-written file.
     */
    private fun insertAudio(
        displayName: String,
        title: String,
        artist: String,
        album: String,
        bytes: ByteArray,
        relativePath: String,
    ): Uri? {
        val resolver = context.contentResolver
        // Below Q there is no RELATIVE_PATH column, so relativePath only affects the returned
        // SavedAudio.
        val collection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        else MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
            // A blank title falls back to the display name without its extension, e.g. "clip.mp3"
            // gives "clip".
            put(MediaStore.Audio.Media.TITLE, title.ifBlank { displayName.substringBeforeLast('.') })
            put(MediaStore.Audio.Media.ARTIST, artist.ifBlank { "未知艺术家" })
            put(MediaStore.Audio.Media.ALBUM, album.ifBlank { "未知专辑" })
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg")
            put(MediaStore.Audio.Media.IS_MUSIC, 1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Audio.Media.RELATIVE_PATH, relativePath)
                put(MediaStore.Audio.Media.IS_PENDING, 1)
            }
        }

        // A null insert makes writeToMediaStore try the next candidate folder.
        val uri = resolver.insert(collection, values) ?: return null
        try {
            resolver.openOutputStream(uri)?.use { output ->
                output.write(bytes)
                output.flush()
            } ?: run {
                // No stream could be opened, so the empty row is removed before reporting failure.
                resolver.delete(uri, null, null)
                return null
            }
        } catch (e: Exception) {
            // 写入失败时删除未完成的条目，再把原异常抛给调用方
            runCatching { resolver.delete(uri, null, null) }
            // The rethrown exception is caught by runCatching in writeToMediaStore, which then
            // moves on to the next folder.
            throw e
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Clearing the values means the update changes only IS_PENDING and leaves the other
            // columns untouched.
            values.clear()
            values.put(MediaStore.Audio.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return uri
    }

    // ── 来源路径解析 ──────────────────────────────────────────────────────────

    private fun resolveSourceRelativePath(uri: Uri?): String? {
        // Null when rememberSource was never called for the lookup key.
        val safeUri = uri ?: return null
        // The direct query succeeds for URIs that expose a RELATIVE_PATH column; otherwise the
        // document forms below are tried.
        queryRelativePath(safeUri)?.let { return normalizeRelativePath(it) }
        if (safeUri.authority == "com.android.providers.media.documents") {
            // The number after the last colon is taken as the media id, e.g. "audio:123" gives
            // 123; a non-numeric id ends the lookup.
            val mediaId = runCatching { DocumentsContract.getDocumentId(safeUri).substringAfterLast(':').toLong() }.getOrNull() ?: return null
            val mediaUri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), mediaId
            )
            queryRelativePath(mediaUri)?.let { return normalizeRelativePath(it) }
        }
        if (safeUri.authority == "com.android.externalstorage.documents") {
            val documentId = runCatching { DocumentsContract.getDocumentId(safeUri) }.getOrNull() ?: return null
            // Only the primary volume is mapped; e.g. "primary:Music/Pop/a.mp3" gives "Music/Pop",
            // and a file at the root gives "" and falls through to null.
            if (!documentId.startsWith("primary:")) return null
            val relativeFile = documentId.removePrefix("primary:").substringBeforeLast('/', "")
            if (relativeFile.isNotBlank()) return normalizeRelativePath(relativeFile)
        }
        return null
    }

    private fun queryRelativePath(uri: Uri): String? {
        return runCatching {
            // Any exception, such as a denied permission or an unknown column, makes the result
            // null.
            context.contentResolver.query(uri, arrayOf(MediaStore.Audio.Media.RELATIVE_PATH), null, null, null)
                ?.use { cursor ->
                    val idx = cursor.getColumnIndex(MediaStore.Audio.Media.RELATIVE_PATH)
                    if (idx >= 0 && cursor.moveToFirst() && !cursor.isNull(idx)) cursor.getString(idx) else null
                }
        }.getOrNull()
    }

    private fun normalizeRelativePath(path: String): String? {
        // Example: " Music/Pop// " becomes "Music/Pop/", since relative paths are stored with
        // exactly one trailing slash; an empty or "/"-only path gives null.
        val trimmed = path.trim().trimEnd('/')
        return if (trimmed.isEmpty()) null else "$trimmed/"
    }

    private companion object {
        /**
         * Always added last as the fallback candidate in writeToMediaStore.
         */
        const val DEFAULT_RELATIVE_PATH = "Music/知予转换/"
    }
}
