package com.veltetia.player.ui

import com.veltetia.player.cloud.FeatureAccess

private suspend fun checkConverterAccess(
    vm: AppViewModel,
    converterChecking: androidx.compose.runtime.MutableState<Boolean>,
    converterPromoText: androidx.compose.runtime.MutableState<String?>,
    showConverter: androidx.compose.runtime.MutableState<Boolean>,
    converterGate: androidx.compose.runtime.MutableState<FeatureAccess?>,
) {
    val access = runCatching { vm.featureAccess("player.converter") }.getOrNull()
    converterChecking.value = false
    if (access != null && !access.allowed) {
        converterGate.value = access
    } else {
        val promo = access?.promo?.takeIf { it.isActiveNow() }
        converterPromoText.value = promo?.let { "${it.label} · ${it.note}（至 ${formatPromoDate(it.endAt)}）" }
        showConverter.value = true
    }
}
