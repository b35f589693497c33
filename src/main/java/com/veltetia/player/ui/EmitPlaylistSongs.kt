package com.veltetia.player.ui

import com.veltetia.player.data.db.SongEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** 共用:playlistId==null 走全库,否则走该歌单的歌曲。 */
internal suspend fun AppViewModel.emitPlaylistSongs(
    collector: FlowCollector<@JvmSuppressWildcards List<SongEntity>>,
    playlistId: Long?,
) {
    // emitAll keeps collecting the chosen flow, so this suspends until that flow completes.
    collector.emitAll(
        if (playlistId == null) songRepo.getAllSongs() else playlistRepo.playlistSongs(playlistId)
    )
}
