package com.veltetia.player.ui

import android.app.Application
import android.net.Uri
import com.veltetia.player.data.media.SongHealthChecker

/** 找回失效文件:更新位置后重新体检,并刷新歌单问题计数。file:// 时额外传入路径。 */
internal suspend fun relocateSong(uri: Uri, vm: AppViewModel, songId: Long) {
    val path = uri.path ?: ""
    vm.songRepo.relocate(
        songId,
        uri.toString(),
        if (uri.scheme == "file") path else "",
    )
    // Re-read after relocating so the health check sees the new location.
    val entity = vm.songRepo.findById(songId) ?: return   // 歌已被删:无事可做
    val app = vm.getApplication<Application>()
    val health = SongHealthChecker.check(app, entity)
    vm.songRepo.setHealth(songId, health.raw)
    vm.refreshPlaylistProblemCountsInternal()  // 健康状态变了 → 重算歌单问题计数
}
