package com.veltetia.player.ui

import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.data.media.SongHealth

private suspend fun AppViewModel.publishHealthReport(
    results: List<Pair<Long, SongHealth>>,
    songs: List<SongEntity>,
    songIds: List<Long>,
    scopePlaylistId: Long?
) {
    // A duplicate id keeps its last result. Ids with no result still count in total but fall in no
    // bucket.
    val map = results.toMap()
    val missing = songs.filter { map[it.id] == SongHealth.MISSING }
    val broken = songs.filter { map[it.id] == SongHealth.BROKEN }
    _healthReport.value = HealthReport(
        total = songIds.size,
        ok = map.values.count { it == SongHealth.OK },
        unknown = map.values.count { it == SongHealth.UNKNOWN },
        missing = missing,
        broken = broken,
        checkedSongIds = songIds,
        scopePlaylistId = scopePlaylistId
    )
    // Cleared only after the report is set, so anyone watching sees the finished report once
    // checking ends.
    _isCheckingHealth.value = false
    refreshPlaylistProblemCountsInternal()
}
