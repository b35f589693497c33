package com.veltetia.player.ui.account

import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.StorePlansBundle

/** 商店方案。 */
internal suspend fun loadStorePlans(client: CloudClient): StorePlansBundle = client.storePlans()
