package com.veltetia.player.ui.playlist

import com.veltetia.player.data.db.PlaylistEntity

/**
 * Binds one playlist to the health-check callback, which receives the whole entity.
 */
internal class CheckHealthAction(
    private val onCheckHealth: (PlaylistEntity) -> Unit,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    override fun invoke() = onCheckHealth(playlist)
}
