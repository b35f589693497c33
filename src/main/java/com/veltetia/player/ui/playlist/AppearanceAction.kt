package com.veltetia.player.ui.playlist

import com.veltetia.player.data.db.PlaylistEntity

/**
 * Binds one playlist to the appearance callback, which receives the whole entity.
 */
internal class AppearanceAction(
    private val onAppearance: (PlaylistEntity) -> Unit,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    override fun invoke() = onAppearance(playlist)
}
