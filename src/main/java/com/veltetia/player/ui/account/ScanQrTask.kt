package com.veltetia.player.ui.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.QrScanInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 扫码后回查详情。回查失败时移除扫码标记并提示错误。
 */
internal suspend fun scanQrTask(
    client: CloudClient,
    qrId: String,
    scanInfo: MutableState<QrScanInfo?>,
    context: Context,
    scannedQrId: MutableState<String?>,
) {
    // The request runs on the IO dispatcher; both handlers resume on the caller's dispatcher,
    // where the Toast is shown.
    runCatching { withContext(Dispatchers.IO) { client.qrScan(qrId) } }.onSuccess { scanInfo.value = it }
        .onFailure {
            // On failure scanInfo keeps its previous value.
            scannedQrId.value = null
            Toast.makeText(context, client.userMessage(it), Toast.LENGTH_SHORT).show()
        }
}
