package com.veltetia.player.cloud

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 我的 AI 任务，一页；cursor 为空取第一页。 */
suspend fun CloudClient.aiTasks(cursor: String?): AiTaskPage = withContext(Dispatchers.IO) {
    val query = if (cursor.isNullOrBlank()) "" else "?cursor=${URLEncoder.encode(cursor, "UTF-8")}"
    val payload = request("/api/ai/tasks$query", "GET")
    AiTaskPage(
        items = payload.optJSONArray("items").objects().map(::parseTask),
        nextCursor = payload.optString("next_cursor").ifBlank { null }
    )
}

/** 单个任务的最新状态与结果。 */
suspend fun CloudClient.aiTask(taskId: String): AiTask = withContext(Dispatchers.IO) {
    parseTask(request("/api/ai/tasks/${URLEncoder.encode(taskId, "UTF-8")}", "GET"))
}

/**
 * Resends every generation request aiCreateTask saved for this account and never got an answer
 * to (the server de-duplicates on client_request_id, so a request it did take comes back as the
 * same task). A request is dropped once answered or refused for good; others stay for the next
 * try. Returns the tasks that came back.
 */
suspend fun CloudClient.aiRecoverPendingTasks(): List<AiTask> = withContext(Dispatchers.IO) {
    val prefix = aiIntentKey("pending_")
    prefs.all.keys.filter { it.startsWith(prefix) }.mapNotNull { key ->
        val body = prefs.getString(key, null)?.let(::JSONObject) ?: return@mapNotNull null
        try {
            sendSavedAiTask(key, body)
        } catch (e: CloudApiException) {
            null
        }
    }
}

/**
 * Address of a generated track's audio. It carries the access token, so a plain connection (or a
 * player) can read it; download adds download=1 (a file to keep rather than to stream).
 */
fun CloudClient.aiContentUrl(taskId: String, trackId: String, download: Boolean): String {
    val token = prefs.getString("access_token", null).orEmpty()
    return "$baseUrl/api/ai/tasks/${URLEncoder.encode(taskId, "UTF-8")}/tracks/${URLEncoder.encode(trackId, "UTF-8")}/content" +
        "?token=${URLEncoder.encode(token, "UTF-8")}" + if (download) "&download=1" else ""
}
