/*
 * Folder rows carry their own path, name and count instead of a FolderInfo, and the "LFR#" prefix
 * keeps their keys apart from song ids.
 */
package com.veltetia.player.ui.library

import com.veltetia.player.data.db.SongEntity

// 列表条目:文件夹行或歌曲行。
internal sealed interface ListEntry {
    val key: Any

    data class FolderRow(val path: String, val name: String, val count: Int) : ListEntry {
        override val key: Any get() = "LFR#$path"
    }

    data class SongRow(val song: SongEntity) : ListEntry {
        override val key: Any get() = song.id
    }
}
