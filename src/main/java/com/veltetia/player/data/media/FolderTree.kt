package com.veltetia.player.data.media

import com.veltetia.player.data.db.SongEntity

/**
 * Stateless file-tree navigation over the library songs, derived from the song
 * file paths.
 *
 * A folder is a path string; a song's "parent folder" is its path minus the filename.
 * Songs with an empty `dataPath` are ignored by the folder queries.
 */
object FolderTree {

    /**
     * A path with no '/' is returned unchanged, and "/a.mp3" gives "".
     */
    private fun parentOf(path: String): String = path.substringBeforeLast('/')

    /**
     * Deepest common ancestor directory shared by **every** song's parent folder.
     * `null` when there's nothing to anchor (no on-disk songs, or the parents
     * share no common dir at all).
     */
    fun commonRoot(songs: List<SongEntity>): String? {
        val parents = songs.mapNotNull { it.dataPath.takeIf(String::isNotBlank) }.map(::parentOf)
        if (parents.isEmpty()) return null
        // An absolute path splits with a leading "" segment. For example, "/sdcard/Music/A" and
        // "/sdcard/Music/B" give the root "/sdcard/Music".
        val segs = parents.map { it.split('/') }
        val minLen = segs.minOf { it.size }
        val common = buildList {
            for (i in 0 until minLen) {
                val s = segs[0][i]
                // Segments are compared whole and the loop stops at the first mismatch, so
                // "/music/a" and "/musicals/b" share only the leading empty segment, which joins
                // to "" and becomes null.
                if (segs.all { it[i] == s }) add(s) else break
            }
        }
        return common.joinToString("/").takeIf { it.isNotBlank() }
    }

    /** Contents of [folder]: its direct sub-folders (with recursive counts) and the songs directly inside. */
    fun contentsOf(songs: List<SongEntity>, folder: String): FolderContents {
        val withPath = songs.filter { it.dataPath.isNotBlank() }
        // The trailing slash stops "/a/bc" from counting as inside "/a/b".
        val prefix = "$folder/"

        val directSongs = withPath.filter { parentOf(it.dataPath) == folder }

        val subFolderPaths = withPath.asSequence()
            .map { parentOf(it.dataPath) }
            .filter { it != folder && it.startsWith(prefix) }
            .map { folder + "/" + it.removePrefix(prefix).substringBefore('/') }
            .distinct()
            .toList()

        val folders = subFolderPaths.map { sub ->
            val subPrefix = "$sub/"
            // The count includes songs nested at any depth under the sub-folder.
            val count = withPath.count {
                val p = parentOf(it.dataPath)
                p == sub || p.startsWith(subPrefix)
            }
            FolderInfo(path = sub, name = sub.substringAfterLast('/'), songCount = count)
        }.sortedBy { it.name.lowercase() }

        return FolderContents(subFolders = folders, songs = directSongs)
    }

    /** Songs with no on-disk path. */
    fun importedAtRoot(songs: List<SongEntity>): List<SongEntity> = songs.filter { it.dataPath.isBlank() }
}
