/*
 * Holds QR scan details: device name, platform, client version, verify code and expiry.
 */
package com.veltetia.player.cloud

data class QrScanInfo(
    val deviceName: String,
    val platform: String,
    val clientVersion: String,
    val verifyCode: String,
    val expiresIn: Int,
)
