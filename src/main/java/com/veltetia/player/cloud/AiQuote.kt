/*
 * Asks the server to price running a capability on a given input by sending a POST from the IO
 * dispatcher, then maps the JSON reply into an AiQuote.
 */
package com.veltetia.player.cloud

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

data class AiQuote(
    val quoteId: String,
    val capabilityId: String,
    val capabilityVersion: String,
    val inputFingerprint: String,
    val points: Int,
    val unit: String,
    val expectedTracks: Int,
    val expiresAt: String,
)

/**
 * The template_id key is sent only when templateId is neither null nor blank, so null, "" and "  "
 * are all left out.
 */
suspend fun CloudClient.aiQuote(capabilityId: String, input: JSONObject, templateId: String?): AiQuote = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("capability_id", capabilityId)
        .put("input", input)
        .also { if (!templateId.isNullOrBlank()) it.put("template_id", templateId) }
    /**
     * Missing reply keys never throw: strings become empty, points becomes 0, unit falls back to
     * "次" and expected_tracks to 1.
     */
    request("/api/ai/quote", "POST", body).let { payload ->
        AiQuote(
            quoteId = payload.optString("quote_id"),
            capabilityId = payload.optString("capability_id"),
            capabilityVersion = payload.optString("capability_version"),
            inputFingerprint = payload.optString("input_fingerprint"),
            points = payload.optInt("points"),
            unit = payload.optString("unit", "次"),
            expectedTracks = payload.optInt("expected_tracks", 1),
            expiresAt = payload.optString("expires_at")
        )
    }
}
