/*
 * Builds the app's shared objects once: it opens the database, gives each repository its DAO, and
 * creates the volume, player and cloud controllers.
 */
package com.veltetia.player

import android.content.Context
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.data.db.VeltetiaDatabase
import com.veltetia.player.data.repo.PlaylistRepository
import com.veltetia.player.data.repo.SongRepository
import com.veltetia.player.player.PlayerController
import com.veltetia.player.player.VolumeController
import com.veltetia.player.update.UpdateManager

/**
 * 轻量级手动依赖注入容器。所有仓库/控制器在此构造并向上传递。
 */
class AppContainer(context: Context) {

    private val db: VeltetiaDatabase = VeltetiaDatabase.get(context)

    val songRepository = SongRepository(db.songDao())
    val playlistRepository = PlaylistRepository(db.playlistDao())
    val volumeController = VolumeController(context)
    val playerController = PlayerController(context)
    /**
     * Also publishes the cloud client through UpdateManager.cloud, which is set as soon as the
     * container is built.
     */
    val cloudClient = CloudClient(context).also { UpdateManager.cloud = it }
}
