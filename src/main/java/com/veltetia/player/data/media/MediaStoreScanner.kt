/*
 * Queries the device's external audio media collection for tracks flagged as music and at least
 * ten seconds long, sorted by title ignoring case, and maps each row to a SongEntity. Missing or
 * blank title, artist and album values fall back to fixed placeholder strings. The playback URI is
 * built from the row id, and the on-disk path is kept when the provider supplies it.
 */
package com.veltetia.player.data.media

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import com.veltetia.player.data.db.SongEntity

object MediaStoreScanner {
    private const val MIN_DURATION_MS = 10_000L

    fun scan(context: Context): List<SongEntity> {
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATA,
        )
        // The duration limit is bound through the ? argument, so a 9,999 ms track is dropped and a
        // 10,000 ms one is kept.
        val selection = "${MediaStore.Audio.Media.IS_MUSIC} != 0 AND ${MediaStore.Audio.Media.DURATION} >= ?"
        val args = arrayOf(MIN_DURATION_MS.toString())
        val sort = "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC"
        val songs = mutableListOf<SongEntity>()
        // A null cursor skips the block and returns an empty list; use closes the cursor even when
        // a column lookup throws.
        context.contentResolver.query(collection, projection, selection, args, sort)?.use { c ->
            val idC = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)
            // These required columns throw if absent, which aborts the whole scan.
            val titleC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)
            val artistC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)
            val albumC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)
            val durC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)
            val albumIdC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)
            val addedC = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)
            // DATA is the on-disk path. Optional (-1 → "") so the scan never
            // breaks if a provider omits it.
            val dataC = c.getColumnIndex(MediaStore.Audio.Media.DATA)
            while (c.moveToNext()) {
                val mediaId = c.getLong(idC)
                val title = c.getString(titleC)?.ifBlank { null } ?: "未知歌曲"
                // Null, blank and the provider's literal "<unknown>" artist all collapse to the
                // same placeholder.
                val artist = c.getString(artistC)?.ifBlank { null }?.takeIf { it != "<unknown>" } ?: "未知歌手"
                val album = c.getString(albumC)?.ifBlank { null } ?: "未知专辑"
                // The uri appends the row id to the collection URI, so id 42 becomes the
                // collection path ending in /42.
                songs += SongEntity(
                    mediaStoreId = mediaId,
                    title = title,
                    displayTitle = title,
                    artist = artist,
                    album = album,
                    duration = c.getLong(durC),
                    uri = ContentUris.withAppendedId(collection, mediaId).toString(),
                    albumId = c.getLong(albumIdC),
                    dateAdded = c.getLong(addedC),
                    dataPath = if (dataC < 0) "" else c.getString(dataC).orEmpty(),
                )
            }
        }
        // The list keeps the query's title order.
        return songs
    }
}
