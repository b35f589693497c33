/*
 * STAND-IN, not the real thing: AI generation is a plain stand-in (work no served package does).
 * Part of the cloud stand-in (see CloudStub.kt): the AI capability table, quotes priced from it,
 * and tasks that reserve the account's points, move one status on each time they are read
 * (queued → running → succeeded) and end with a short generated WAV tone as their track, served
 * at the track's content URL. An account with fewer points than the quote is refused with
 * INSUFFICIENT_POINTS; a new account has none, and only test code grants points (CloudStore).
 */
package com.veltetia.stubs.cloud

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

private fun capability(id: String, type: String, label: String, points: Int, tracks: Int, vararg fields: JSONObject) =
    JSONObject().put("id", id).put("type", type).put("group", "music").put("label", label).put("version", "1").put("enabled", true)
        .put("quote", JSONObject().put("points", points).put("unit", "次").put("expected_tracks", tracks))
        .put("fields", JSONArray(fields.toList()))

private fun option(value: String, label: String, points: Int) =
    JSONObject().put("value", value).put("label", label).put("price_points", points)

private val capabilities = listOf(
    capability("audio_separate", "audio", "人声分离", 20, 2,
        JSONObject().put("id", "audio").put("type", "audio").put("label", "音频").put("required", true)),
    capability("song_create", "music", "AI 作曲", 50, 1,
        JSONObject().put("id", "prompt").put("type", "text").put("label", "描述").put("required", true).put("max_length", 500),
        JSONObject().put("id", "quality").put("type", "select").put("label", "音质").put("required", true).put("default", "standard")
            .put("options", JSONArray(listOf(option("standard", "标准", 50), option("high", "高品质", 80))))),
)

/** A quote as given: its price for one capability and input. */
class AiQuoteRecord(val account: Account, val capability: JSONObject, val fingerprint: String, val points: Int) {
    val id: String = newId()
    val expiresAt: Instant = Instant.now().plusSeconds(600)
}

/** A task of one account; [reads] moves it on. */
class AiTaskRecord(val account: Account, val clientRequestId: String, val quote: AiQuoteRecord, val input: JSONObject, val taskType: String) {
    val id: String = newId()
    val trackId: String = newId()
    val createdAt: String = Instant.now().toString()
    var reads = 0
    val status: String get() = when (reads) { 0 -> "queued"; 1 -> "running"; else -> "succeeded" }
}

/** A mono 16-bit 8 kHz WAV of [seconds] seconds: a plain tone, the stand-in's "generated" track. */
private fun toneWav(seconds: Int): ByteArray {
    val rate = 8000
    val samples = rate * seconds
    val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
    buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    buf.put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) buf.putShort((sin(2 * PI * 523.25 * i / rate) * 8000).toInt().toShort())
    return buf.array()
}

private const val TRACK_SECONDS = 3

private fun CloudStub.taskJson(t: AiTaskRecord): JSONObject {
    val done = t.status == "succeeded"
    val o = JSONObject().put("task_id", t.id).put("task_type", t.taskType).put("status", t.status)
        .put("status_message", if (done) "生成完成" else "").put("created_at", t.createdAt).put("updated_at", Instant.now().toString())
        .put("queued_at", t.createdAt).put("started_at", if (t.reads > 0) t.createdAt else "")
        .put("reserved_points_initial", t.quote.points).put("remaining_reserved_points", if (done) 0 else t.quote.points)
        .put("settled_points", if (done) t.quote.points else 0).put("released_points", 0)
        .put("poll_after_seconds", 1).put("safe_to_submit_new", true).put("error_code", "").put("hidden", false)
        .put("capability_id", t.quote.capability.getString("id")).put("input", t.input)
    if (done) o.put("result", JSONObject().put("tracks", JSONArray().put(JSONObject()
        .put("track_id", t.trackId).put("seq", 0).put("title", "AI 作曲 · ${t.input.optString("prompt").take(12)}")
        .put("duration_seconds", TRACK_SECONDS).put("cover_url", "").put("mime", "audio/wav").put("size_bytes", 44 + 8000 * 2 * TRACK_SECONDS)
        .put("content_url", "$baseUrl/api/ai/tasks/${t.id}/tracks/${t.trackId}/content"))))
    return o
}

internal fun CloudStub.aiRoutes() {
    route("GET", "/api/ai/capabilities") {
        JSONObject().put("enabled", true).put("accepting_new_tasks", true).put("demo_mode", true).put("pause_reason", "")
            .put("config_version", "stand-in-1").put("poll_after_seconds", 5).put("global_active_limit", 4)
            .put("user_active_limit", 1).put("user_unfinished_limit", 3).put("max_queued", 20)
            .put("capabilities", JSONArray(capabilities))
    }
    route("POST", "/api/ai/quote") { call ->
        val cap = capabilities.firstOrNull { it.getString("id") == call.str("capability_id") }
            ?: throw Fail(404, "CAPABILITY_NOT_FOUND", "该能力不存在")
        val input = call.body.optJSONObject("input") ?: JSONObject()
        // A chosen option with its own price sets the price; otherwise the capability's.
        val fields = cap.getJSONArray("fields").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val optionPrice = fields.firstNotNullOfOrNull { f ->
            val opts = f.optJSONArray("options") ?: return@firstNotNullOfOrNull null
            (0 until opts.length()).map { opts.getJSONObject(it) }
                .firstOrNull { it.getString("value") == input.optString(f.getString("id"), f.optString("default")) }
                ?.optInt("price_points")
        }
        val capQuote = cap.getJSONObject("quote")
        val q = AiQuoteRecord(call.account, cap, input.toString(), optionPrice ?: capQuote.getInt("points"))
        store.aiQuotes[q.id] = q
        JSONObject().put("quote_id", q.id).put("capability_id", cap.getString("id")).put("capability_version", cap.getString("version"))
            .put("input_fingerprint", q.fingerprint).put("points", q.points).put("unit", capQuote.getString("unit"))
            .put("expected_tracks", capQuote.getInt("expected_tracks")).put("expires_at", q.expiresAt.toString())
    }
    route("POST", "/api/ai/tasks") { call ->
        val a = call.account
        val requestId = call.str("client_request_id")
        // The same request sent again is the same task.
        store.aiTasks.values.firstOrNull { it.account == a && it.clientRequestId == requestId }?.let { return@route taskJson(it) }
        val q = store.aiQuotes[call.str("quote_id")]
        val input = call.body.optJSONObject("input") ?: JSONObject()
        if (q == null || q.account != a || q.expiresAt < Instant.now() || q.fingerprint != input.toString()) {
            throw Fail(409, "QUOTE_STALE", "报价已失效，请重新获取报价")
        }
        if (a.points < q.points) throw Fail(402, "INSUFFICIENT_POINTS", "积分不足：当前 ${a.points} 积分，本次需要 ${q.points} 积分")
        val t = AiTaskRecord(a, requestId, q, input, call.str("task_type"))
        a.ledger += LedgerEntry(-q.points, "reserve", "${q.capability.getString("label")}预留", "ai_task")
        store.aiTasks[t.id] = t
        taskJson(t)
    }
    route("GET", "/api/ai/tasks") { call ->
        val a = call.account
        val mine = store.aiTasks.values.filter { it.account == a }.reversed()
        val from = call.query["cursor"]?.toIntOrNull() ?: 0
        val page = mine.drop(from).take(20)
        val answer = JSONObject().put("items", JSONArray(page.map { taskJson(it) }))
            .put("next_cursor", if (from + 20 < mine.size) (from + 20).toString() else "")
        page.forEach { it.reads++ }
        answer
    }
    route("GET", "/api/ai/tasks/{id}") { call ->
        val t = store.aiTasks[call.params["id"]]?.takeIf { it.account == call.account }
            ?: throw Fail(404, "TASK_NOT_FOUND", "任务不存在")
        taskJson(t).also { t.reads++ }
    }
    // The content URL carries the access token in its query, as a link a player can open.
    route("GET", "/api/ai/tasks/{id}/tracks/{track}/content") { call ->
        val session = store.sessions.values.firstOrNull { it.accessToken == call.query["token"] && it.accessExpiresAt > now() }
            ?: throw Fail(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        store.aiTasks[call.params["id"]]
            ?.takeIf { it.account == session.account && it.trackId == call.params["track"] && it.status == "succeeded" }
            ?: throw Fail(404, "TRACK_NOT_FOUND", "音轨不存在")
        Raw("audio/wav", toneWav(TRACK_SECONDS))
    }
}
