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
 * Asks the cloud to revoke the other sessions, toasts the outcome, then reloads. A failure becomes
 * a toast rather than propagating.
 */
internal suspend fun revokeOtherDeviceSessions(
    cloud: CloudClient,
    context: Context,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    sessions: MutableState<List<DeviceSession>>,
    message: MutableState<String>,
) {
    runCatching {
        // The request runs on IO. The toasts after it run on the caller's dispatcher.
        withContext(Dispatchers.IO) { cloud.revokeOtherSessions() }
    }.onSuccess {
        Toast.makeText(context, "已退出其他所有设备", Toast.LENGTH_SHORT).show()
    }.onFailure { error ->
        Toast.makeText(context, cloud.userMessage(error), Toast.LENGTH_SHORT).show()
    }
    // Refresh the device list whether or not the revoke succeeded
    devicesPaneLoad(scope, loading, loaded, cloud, sessions, message)
}
