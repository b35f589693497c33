package com.veltetia.player.ui.playlist

import com.veltetia.player.data.db.PlaylistEntity

/**
 * Binds one playlist to the backup callback, which receives the whole entity.
 */
internal class BackupAction(
    private val onBackup: (PlaylistEntity) -> Unit,
    private val playlist: PlaylistEntity,
) : () -> Unit {
    override fun invoke() = onBackup(playlist)
}
