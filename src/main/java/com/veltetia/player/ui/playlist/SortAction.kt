package com.veltetia.player.ui.playlist

import com.veltetia.player.data.db.PlaylistEntity

/**
 * Binds one playlist so that the caller supplies only the order value.
 */
internal class SortAction(
    private val onSort: (PlaylistEntity, Int) -> Unit,
    private val playlist: PlaylistEntity,
) : (Int) -> Unit {
    override fun invoke(order: Int) = onSort(playlist, order)
}
