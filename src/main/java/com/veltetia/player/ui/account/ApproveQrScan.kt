package com.veltetia.player.ui.account

import com.veltetia.player.cloud.CloudClient

/** 确认扫码请求。 */
internal suspend fun approveQrScan(client: CloudClient, qrId: String): Boolean =
    client.qrConfirm(qrId, true)
