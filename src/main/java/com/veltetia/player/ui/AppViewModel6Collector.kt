package com.veltetia.player.ui

import kotlinx.coroutines.flow.FlowCollector

internal class AppViewModel6Collector<T>(
    private val model: AppViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // A null user id clears the capability instead of refreshing it.
        if (value != null) {
            model.refreshAudioSeparateCapability()
        } else {
            model._audioSeparateCapability.value = null
        }
    }
}
