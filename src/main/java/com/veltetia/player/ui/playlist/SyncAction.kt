package com.veltetia.player.ui.playlist

import com.veltetia.player.data.db.PlaylistEntity

/**
 * Binds one playlist to the sync callback, which receives the whole entity.
 */
internal class SyncAction(
    private val onSync: (PlaylistEntity) -> Unit,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    override fun invoke() = onSync(playlist)
}
