package com.veltetia.player.ui

import com.veltetia.player.cloud.CloudUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppViewModel6Mapped(
    private val upstream: Flow<CloudUiState>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect re-collects upstream, mapping every state to its user id.
        upstream.collect(AppViewModel6MapCollector<CloudUiState>(collector))
    }
}
