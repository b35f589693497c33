package com.veltetia.player.ui.nowplaying

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import com.veltetia.player.data.db.SongEntity

import java.io.File
import java.nio.charset.Charset

object LyricsLoader {
    /**
     * Sources are tried in order (stored lyricsUri, sibling .lrc, MediaStore), and the first
     * non-null text wins.
     */
    suspend fun load(context: Context, song: SongEntity): String? {
        // Priority 1: lyricsUri from database
        song.lyricsUri.takeIf { it.isNotBlank() }?.let {
            read(context, it)?.let { return it }
        }

        // Priority 2: Same name .lrc file in music directory
        if (song.dataPath.isNotBlank()) {
            runCatching {
                val musicFile = File(song.dataPath)
                // "/music/a.mp3" gives "/music/a.lrc"; a path with no parent looks in the root.
                val lrcFile = File(musicFile.parentFile ?: File("/"), musicFile.nameWithoutExtension + ".lrc")
                if (lrcFile.exists()) decode(lrcFile.readBytes()) else null
            }.getOrNull()?.let { return it }
        }

        // Priority 3: MediaStore query for .lrc files with same display name
        return runCatching { queryMediaStore(context, song) }.getOrNull()
    }

    private fun read(context: Context, uriOrPath: String): String? {
        // Only "content:" strings go through ContentResolver; anything else is read as a file
        // path. Either read failing (a deleted entry, a lost grant) gives null, so the next source
        // is tried.
        val rawBytes = (if (uriOrPath.startsWith("content:")) {
            runCatching { context.contentResolver.openInputStream(Uri.parse(uriOrPath))?.use { it.readBytes() } }.getOrNull()
        } else {
            runCatching { File(uriOrPath).readBytes() }.getOrNull()
        }) ?: return null

        return decode(rawBytes)
    }

    private fun decode(bytes: ByteArray): String {
        // A byte order mark is dropped, or the first line's time tag would not be read.
        val utf8 = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        // Invalid UTF-8 bytes decode to U+FFFD, so GB18030 is tried; if that charset is
        // unavailable, the UTF-8 text is kept.
        if (utf8.contains('\uFFFD')) {
            return runCatching { String(bytes, Charset.forName("GB18030")) }.getOrNull() ?: utf8
        }
        return utf8
    }

    private fun queryMediaStore(context: Context, song: SongEntity): String? {
        if (song.dataPath.isBlank()) return null
        val songName = File(song.dataPath).nameWithoutExtension
        val searchName = "$songName.lrc"

        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA)
        // The name goes in as a bound argument, not spliced into the selection.
        val selection = "${MediaStore.Files.FileColumns.DISPLAY_NAME} = ?"
        val selectionArgs = arrayOf(searchName)

        context.contentResolver.query(
            collection, projection, selection, selectionArgs, null,
        )?.use { cursor ->
            val idCol = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
            val dataCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
            // Rows are tried in order; an unreadable DATA path falls back to the row's content
            // URI.
            while (cursor.moveToNext()) {
                // Try _data path first
                if (dataCol >= 0) {
                    val path = cursor.getString(dataCol)
                    runCatching { decode(File(path).readBytes()) }.getOrNull()?.let { return it }
                }
                // Try content URI
                if (idCol >= 0) {
                    val id = cursor.getLong(idCol)
                    val uri = Uri.withAppendedPath(collection, id.toString())
                    read(context, uri.toString())?.let { return it }
                }
            }
        }
        return null
    }
}
