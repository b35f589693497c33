/*
 * Holds one snapshot of the AI service's state: enable and pause flags, polling delay, task
 * limits, and a capability list that defaults to empty.
 */
package com.veltetia.player.cloud

data class AiCapabilities(
    val enabled: Boolean,
    val acceptingNewTasks: Boolean,
    val demoMode: Boolean,
    val pauseReason: String,
    val configVersion: String,
    val pollAfterSeconds: Int,
    val globalActiveLimit: Int,
    val userActiveLimit: Int,
    val userUnfinishedLimit: Int,
    val maxQueued: Int,
    val capabilities: List<AiCapability> = emptyList()
)
