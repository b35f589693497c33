/*
 * Grid items are either folders or songs; folder keys are prefixed path strings, which keeps them
 * apart from song keys, which are the song ids.
 */
package com.veltetia.player.ui.library

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.FolderInfo

internal sealed interface GridEntry {
    val key: Any

    data class FolderEntry(val info: FolderInfo) : GridEntry {
        override val key: Any get() = "F#${info.path}"
    }

    data class SongEntry(val song: SongEntity) : GridEntry {
        override val key: Any get() = song.id
    }
}
