package com.veltetia.player.ui.account

import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.DeviceSession

/**
 * 下线指定设备会话。
 */
internal suspend fun revokeDeviceSession(client: CloudClient, session: DeviceSession) {
    // Only the session id is sent; any failure propagates to the caller.
    client.revokeSession(session.id)
}
