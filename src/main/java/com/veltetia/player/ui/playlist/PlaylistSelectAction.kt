package com.veltetia.player.ui.playlist

import com.veltetia.player.data.db.PlaylistEntity

/**
 * Binds one playlist to the select callback, which receives only its id.
 */
internal class PlaylistSelectAction(
    private val onSelect: (Long) -> Unit,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    override fun invoke() = onSelect(playlist.id)
}
