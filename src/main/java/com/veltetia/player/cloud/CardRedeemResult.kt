package com.veltetia.player.cloud

/**
 * 卡片兑换结果。
 */
data class CardRedeemResult(
    /** 兑换类型。 */
    val type: String,
    /** 本次兑换增加的点数。 */
    val points: Int,
    /** 兑换后的可用余额。 */
    val available: Int,
)
