package com.veltetia.player.lyrics

/**
 * 歌词相关能力开关。hiResEntitled 由 AppViewModel 随云端会员状态同步。
 */
object LyricsCapability {
    @Volatile
    var hiResEntitled: Boolean = false
}
