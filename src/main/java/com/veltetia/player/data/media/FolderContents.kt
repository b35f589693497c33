package com.veltetia.player.data.media

import com.veltetia.player.data.db.SongEntity

/**
 * Returned by FolderTree.contentsOf, with subFolders sorted by lowercase name.
 */
data class FolderContents(
    /** Direct sub-folders with recursive song counts. */
    val subFolders: List<FolderInfo>,
    /** Songs whose direct parent is exactly this folder. */
    val songs: List<SongEntity>,
)
