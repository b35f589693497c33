package com.veltetia.player.ui.playlist

import com.veltetia.player.data.db.PlaylistEntity

/**
 * Binds one playlist to the share callback, which receives the whole entity.
 */
internal class ShareAction(
    private val onShare: (PlaylistEntity) -> Unit,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    override fun invoke() = onShare(playlist)
}
