package com.veltetia.player.ui

import com.veltetia.player.update.UpdateInfo
import com.veltetia.player.update.UpdateManager

private suspend fun checkUpdateInfo(currentVersionCode: Int): UpdateInfo {
    return UpdateManager.check(currentVersionCode)
}
