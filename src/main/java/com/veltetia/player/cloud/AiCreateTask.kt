package com.veltetia.player.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun CloudClient.aiCreateTask(
    clientRequestId: String,
    capabilityId: String,
    capabilityVersion: String,
    quoteId: String,
    taskType: String,
    input: JSONObject,
    templateId: String?
): AiTask = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("client_request_id", clientRequestId)
        .put("capability_id", capabilityId)
        .put("capability_version", capabilityVersion)
        .put("quote_id", quoteId)
        .put("task_type", taskType)
        .put("input", input)
        .also { if (!templateId.isNullOrBlank()) it.put("template_id", templateId) }
    // A pending request is persisted so that a retry resends the same body.
    val intentKey = aiIntentKey("pending_$taskType")
    // A body saved for the same quote wins over the new arguments, so a retry resends the earlier
    // client_request_id; a new quote (another request) replaces it. commit() puts it on disk
    // before the request is sent.
    val requestBody = prefs.getString(intentKey, null)?.let(::JSONObject)
        ?.takeIf { it.optString("quote_id") == quoteId } ?: body.also {
        if (!prefs.edit().putString(intentKey, it.toString()).commit()) {
            throw IllegalStateException("无法保存生成请求")
        }
    }
    sendSavedAiTask(intentKey, requestBody)
}

/** Sends a generation request saved under [intentKey]; the saved body goes once it is answered or refused for good. */
internal fun CloudClient.sendSavedAiTask(intentKey: String, requestBody: JSONObject): AiTask {
    try {
        return parseTask(request("/api/ai/tasks", "POST", requestBody)).also {
            prefs.edit().remove(intentKey).commit()
        }
    } catch (e: CloudApiException) {
        // These errors are final for this body, so it is dropped. Any other failure keeps it for a
        // resend.
        if (errorCode(e) in setOf("QUOTE_STALE", "INVALID_INPUT", "INSUFFICIENT_POINTS", "QUEUE_FULL", "USER_TASK_LIMIT", "AI_UNAVAILABLE", "RATE_LIMITED")) {
            prefs.edit().remove(intentKey).commit()
        }
        throw e
    }
}
