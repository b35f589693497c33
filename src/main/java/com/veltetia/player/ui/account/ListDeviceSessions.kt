package com.veltetia.player.ui.account

import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.DeviceSession

/**
 * Passes straight through to the cloud client, so any error reaches the caller.
 */
internal suspend fun listDeviceSessions(cloud: CloudClient): List<DeviceSession> =
    cloud.listSessions()
