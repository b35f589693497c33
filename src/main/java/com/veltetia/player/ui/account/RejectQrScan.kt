package com.veltetia.player.ui.account

import com.veltetia.player.cloud.CloudClient

/** 拒绝扫码请求。 */
internal suspend fun rejectQrScan(client: CloudClient, qrId: String): Boolean =
    client.qrConfirm(qrId, false)
