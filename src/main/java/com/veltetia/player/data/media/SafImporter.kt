/*
 * Turns Storage Access Framework documents into SongEntity rows on the IO dispatcher. For a
 * folder, collectDocs walks the tree depth-first and fills two collections: audio document uris,
 * and a map of .lrc files keyed by lowercase base name. Only after that walk does importFolder
 * match each audio file to a lyric by its own base name, so a lyric can sit in any folder of the
 * tree. buildEntity reads the tags with MediaMetadataRetriever and falls back to the display name
 * for the title. It derives the id from the uri string, so re-importing the same uri gives the
 * same id.
 */
package com.veltetia.player.data.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import com.veltetia.player.data.db.SongEntity
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把 SAF 目录 / 文件解析成可播放的 [SongEntity]。
 *
 * - 目录导入：递归列出 tree uri 下的音频，并把整棵目录树中**同基名**
 *   的 `.lrc` 作为该音频的歌词（`lyricsUri`）。SongEntity 的 mediaStoreId 用文件 uri 的稳定哈希取负。
 * - 单文件导入：逐个处理传入的 uri。
 *
 * 元数据用 [MediaMetadataRetriever] 读（读不到则兜底用文件名）。
 */
object SafImporter {

    /**
     * Used only when the provider's mime type does not start with "audio/"; the file's extension
     * is lowercased before lookup.
     */
    private val AUDIO_EXTS = setOf(
        "mp3", "flac", "wav", "aac", "m4a", "ogg", "opus", "wma",
        "amr", "ape", "m4b", "m4r", "aiff", "aif", "mp2", "mpga",
    )

    /** 递归导入 SAF 目录树，返回歌曲列表。 */
    suspend fun importFolder(context: Context, treeUri: Uri): List<SongEntity> =
        withContext(Dispatchers.IO) {
            val rootDocId = DocumentsContract.getTreeDocumentId(treeUri)
            val audioUris = ArrayList<Uri>()
            val lrcByBase = HashMap<String, Uri>() // 基名(去扩展、小写) → lrc uri
            // Both collections are filled in place, and the lyric map must be complete before any
            // lookup below.
            collectDocs(context, treeUri, rootDocId, audioUris, lrcByBase)

            // Files that fail to build are dropped, so the list can be shorter than audioUris. The
            // audio's display name gives its key, as for the .lrc files; the uri only without one.
            audioUris.mapNotNull { audio ->
                val key = queryDisplayName(context, audio)?.let { baseName(it) } ?: baseName(audio)
                // No match yields an empty string, the same value importFiles always passes.
                val lyrics = lrcByBase[key]?.toString().orEmpty()
                buildEntity(context, audio, lyricsUri = lyrics)
            }
        }

    /** 逐个导入单个文件。 */
    suspend fun importFiles(context: Context, uris: List<Uri>): List<SongEntity> =
        withContext(Dispatchers.IO) {
            // Single files never get a lyric lookup, and files that fail to build are dropped.
            uris.mapNotNull { buildEntity(context, it, lyricsUri = "") }
        }

    // ---------- 目录递归 ----------

    private fun collectDocs(
        context: Context,
        treeUri: Uri,
        docId: String,
        audioOut: MutableList<Uri>,
        lrcOut: MutableMap<String, Uri>,
    ) {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, docId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
        )
        // A null cursor means this folder adds nothing, without raising an error.
        context.contentResolver.query(childrenUri, projection, null, null, null)?.use { c ->
            val idCol = c.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            // getColumnIndex returns -1 for an absent column, so name and mime fall back to null;
            // only the id column is required.
            val nameCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeCol = c.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE)
            while (c.moveToNext()) {
                val childId = c.getString(idCol)
                val name = if (nameCol >= 0) c.getString(nameCol) else null
                val mime = if (mimeCol >= 0) c.getString(mimeCol) else null
                val childUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, childId)
                when {
                    mime == DocumentsContract.Document.MIME_TYPE_DIR -> collectDocs(context, treeUri, childId, audioOut, lrcOut)
                    // This is tested before the audio check, so a .lrc file is never listed as
                    // audio. Base names clash across folders: a/Song.lrc and b/song.LRC both map
                    // to "song", and the one listed last wins.
                    name != null && isLrc(name) -> lrcOut[baseName(name)] = childUri
                    // A child with no name but an audio mime type is still accepted.
                    isAudio(name, mime) -> audioOut.add(childUri)
                }
            }
        }
    }

    private fun isLrc(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() == "lrc"

    private fun isAudio(name: String?, mime: String?): Boolean {
        if (mime?.startsWith("audio/") == true) return true
        // For example, "Track.FLAC" gives "flac", which matches. A name without a dot gives "" and
        // a null name gives null, and neither matches.
        return name?.substringAfterLast('.', "")?.lowercase() in AUDIO_EXTS
    }

    /**
     * Takes the last path segment and keeps the text after its final '/', so a document id
     * "primary:Music/a.mp3" yields "a".
     */
    private fun baseName(uri: Uri): String =
        uri.lastPathSegment?.substringAfterLast('/')?.let { baseName(it) } ?: ""

    /**
     * Without a dot the whole name is kept; "My.Song.mp3" becomes "my.song".
     */
    private fun baseName(fileName: String): String =
        fileName.substringBeforeLast('.').lowercase()

    // ---------- 实体构建 ----------

    /** 从一个 uri 读 metadata 组装 [SongEntity]；失败返回 null。 */
    fun buildEntity(context: Context, uri: Uri, lyricsUri: String): SongEntity? {
        return try {
            val mmr = MediaMetadataRetriever()
            val durationMs: Long
            val artist: String
            val album: String
            val tagTitle: String?
            try {
                // If this throws, the finally block still releases the retriever, and the outer
                // catch then returns null.
                mmr.setDataSource(context, uri)
                // A missing or non-numeric duration becomes 0.
                durationMs = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
                artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                    ?.takeIf { it.isNotBlank() } ?: "未知歌手"
                album = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                    ?.takeIf { it.isNotBlank() } ?: "本地导入"
                tagTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                    ?.takeIf { it.isNotBlank() }
            } finally {
                // Wrapped so a failing release cannot hide the values read or the original
                // exception.
                runCatching { mmr.release() }
            }

            val displayName = queryDisplayName(context, uri)
                ?: uri.lastPathSegment?.substringAfterLast('/') ?: "未知歌曲"
            // With no title tag, "Live.Set.flac" becomes "Live.Set".
            val title = tagTitle
                ?: displayName.substringBeforeLast('.', displayName)

            SongEntity(
                mediaStoreId = stableNegativeId(uri),
                title = title,
                displayTitle = title,
                artist = artist,
                album = album,
                duration = durationMs,
                uri = uri.toString(),
                albumId = 0L,
                dateAdded = System.currentTimeMillis() / 1000,
                dataPath = "",
                lyricsUri = lyricsUri,
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun queryDisplayName(context: Context, uri: Uri): String? {
        return try {
            val projection = arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            context.contentResolver.query(uri, projection, null, null, null)?.use { c ->
                val col = c.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
                // An empty cursor or a missing column gives null, and callers then use the uri
                // instead.
                if (c.moveToFirst() && col >= 0) c.getString(col) else null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 文件 uri 的稳定负数 id；同 uri 恒定。 */
    private fun stableNegativeId(uri: Uri): Long {
        val h = uri.toString().hashCode().toLong()
        // The Int hash is widened to Long before abs, so the result stays between -2^31 and 0.
        return if (h == Long.MIN_VALUE) -1L else -abs(h)
    }
}
