package com.veltetia.player.ui

import com.veltetia.player.cloud.CloudUiState
import kotlinx.coroutines.flow.FlowCollector

class AppViewModel6MapCollector<T>(
    private val collector: FlowCollector<String?>,
) : FlowCollector<CloudUiState> {
    override suspend fun emit(value: CloudUiState) {
        val user = value.user
        // Forwards only the user id; a missing user emits null.
        collector.emit(user?.id)
    }
}
