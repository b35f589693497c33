/*
 * Pick entries follow the same key scheme as grid entries: a folder key is its path with a "PF#"
 * prefix, and a song key is the song id.
 */
package com.veltetia.player.ui.library

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderInfo

// 选歌条目:整个文件夹或单首歌。
internal sealed interface PickEntry {
    val key: Any

    data class PickFolder(val info: FolderInfo) : PickEntry {
        override val key: Any get() = "PF#${info.path}"
    }

    data class PickSong(val song: SongEntity) : PickEntry {
        override val key: Any get() = song.id
    }
}
