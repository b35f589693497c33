package com.veltetia.player.ui.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.veltetia.player.VeltetiaApp
import com.veltetia.player.cloud.PlanPurchaseInfo
import com.veltetia.player.cloud.StorePlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches purchase info for the plan to show as a QR code. Any failure opens the store instead.
 */
internal suspend fun buyPlan(
    context: Context,
    plan: StorePlan,
    qrInfo: MutableState<PlanPurchaseInfo>,
    showQr: MutableState<Boolean>,
    onOpenStore: () -> Unit,
) {
    runCatching {
        withContext(Dispatchers.IO) {
            (context.applicationContext as VeltetiaApp).container.cloudClient.planPurchase(plan.id)
        }
    }.onSuccess { info ->
        qrInfo.value = info
        // qrInfo is filled first, so the QR view has data when shown.
        showQr.value = true
    }.onFailure {
        // Fall back to the store when the purchase info can't be fetched
        onOpenStore()
    }
}
