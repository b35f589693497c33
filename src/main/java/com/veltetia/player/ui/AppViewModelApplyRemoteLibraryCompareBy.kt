package com.veltetia.player.ui

import com.veltetia.player.cloud.RemotePlaylist

class AppViewModelApplyRemoteLibraryCompareBy<T> : Comparator<IndexedValue<RemotePlaylist>> {
    /**
     * Orders by orderIndex only; equal keys return 0 for the tiebreaker.
     */
    override fun compare(a: IndexedValue<RemotePlaylist>, b: IndexedValue<RemotePlaylist>) =
        compareValues(a.value.orderIndex, b.value.orderIndex)
}
