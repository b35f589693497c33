package com.veltetia.player.ui.account

import com.veltetia.player.cloud.CloudClient
import com.veltetia.player.cloud.PointsSummary

/** AI 积分。 */
internal suspend fun loadAiPoints(client: CloudClient): PointsSummary = client.aiPoints()
