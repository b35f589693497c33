package com.veltetia.player.ui.account

import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.MemberBenefits

/** 会员权益。 */
internal suspend fun loadMemberBenefits(client: CloudClient): MemberBenefits = client.memberBenefits()
