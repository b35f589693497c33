/*
 * Holds support contact fields, each empty or false when unset.
 */
package com.veltetia.player.cloud

data class SiteInfo(
    val supportWechat: String = "",
    val supportEmail: String = "",
    val hasServiceQr: Boolean = false,
)
