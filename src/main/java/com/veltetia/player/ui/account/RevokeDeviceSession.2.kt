package com.veltetia.player.ui.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.DeviceSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Revokes one device session and shows the result in a toast. Errors are caught here, so the
 * caller never sees them.
 */
internal suspend fun revokeDeviceSession(
    cloud: CloudClient,
    session: DeviceSession,
    context: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    sessions: MutableState<List<DeviceSession>>,
    message: MutableState<String>,
) {
    runCatching {
        // Only the revoke runs on IO. The toasts run on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            revokeSession(cloud, session.deviceId)
        }
    }.onSuccess {
        Toast.makeText(context, "已退出该设备", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(context, cloud.userMessage(error), Toast.LENGTH_SHORT).show()
    }
    // Refresh the device list whether or not the revoke succeeded
    devicesPaneLoad(scope, loading, loaded, cloud, sessions, message)
}
