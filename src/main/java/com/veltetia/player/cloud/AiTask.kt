/*
 * Carries one cloud AI task's status, timestamps, point counts and polling hints as plain values,
 * with an optional result and JSON input; the getters classify the status string.
 */
package com.veltetia.player.cloud

import org.json.JSONObject

data class AiTask(
    val taskId: String,
    val taskType: String,
    val status: String,
    val statusMessage: String,
    val createdAt: String,
    val updatedAt: String,
    val queuedAt: String,
    val startedAt: String,
    val queueExpiresAt: String,
    val waitingSeconds: Int,
    val reservedPointsInitial: Int,
    val remainingReservedPoints: Int,
    val settledPoints: Int,
    val releasedPoints: Int,
    val pollAfterSeconds: Int,
    val safeToSubmitNew: Boolean,
    val errorCode: String,
    val hidden: Boolean,
    val result: AiTaskResult? = null,
    val capabilityId: String = "",
    val input: JSONObject = JSONObject()
) {
    /**
     * Seven statuses count as in progress; any status outside every list, including an empty one,
     * makes all four flags false.
     */
    val isActive: Boolean
        get() = status in setOf("queued", "submitting", "submission_unknown", "accepted", "running", "fetching", "review")

    val isSuccess: Boolean get() = status == "succeeded"
    val isPartial: Boolean get() = status == "partial_success"
    val isFailed: Boolean get() = status == "failed"
}
