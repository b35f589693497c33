package com.veltetia.player.ui

import com.veltetia.player.cloud.RemotePlaylist

class AppViewModelApplyRemoteLibraryThenBy<T>(
    private val thenBy: Comparator<IndexedValue<RemotePlaylist>>,
) : Comparator<IndexedValue<RemotePlaylist>> {
    override fun compare(a: IndexedValue<RemotePlaylist>, b: IndexedValue<RemotePlaylist>): Int {
        val primary = thenBy.compare(a, b)
        if (primary != 0) return primary
        // Ties on the wrapped comparator fall back to original position, keeping input order.
        return compareValues(a.index, b.index)
    }
}
