package com.veltetia.player.cloud

/**
 * 营销横幅。
 */
data class PromoBanner(
    val enabled: Boolean = false,
    val title: String = "",
    val subtitle: String = "",
    val button: String = "",
    val link: String = "",
    val theme: String = "gold",
    val endsAt: Long = 0,
)
