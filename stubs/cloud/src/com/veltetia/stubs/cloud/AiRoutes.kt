// Part of the cloud stand-in (see CloudStub.kt): the AI capability table. This table is the
// stand-in's own; it generates nothing (AI generation is work no served package does).
package com.veltetia.stubs.cloud

import org.json.JSONArray
import org.json.JSONObject

private fun capability(id: String, type: String, label: String, points: Int, tracks: Int, vararg fields: JSONObject) =
    JSONObject().put("id", id).put("type", type).put("group", "music").put("label", label).put("version", "1").put("enabled", true)
        .put("quote", JSONObject().put("points", points).put("unit", "次").put("expected_tracks", tracks))
        .put("fields", JSONArray(fields.toList()))

internal fun CloudStub.aiRoutes() {
    route("GET", "/api/ai/capabilities") {
        JSONObject().put("enabled", true).put("accepting_new_tasks", true).put("demo_mode", true).put("pause_reason", "")
            .put("config_version", "stand-in-1").put("poll_after_seconds", 5).put("global_active_limit", 4)
            .put("user_active_limit", 1).put("user_unfinished_limit", 3).put("max_queued", 20)
            .put("capabilities", JSONArray(listOf(
                capability("audio_separate", "audio", "人声分离", 20, 2,
                    JSONObject().put("id", "audio").put("type", "audio").put("label", "音频").put("required", true)),
                capability("song_create", "music", "AI 作曲", 50, 2,
                    JSONObject().put("id", "prompt").put("type", "text").put("label", "描述").put("required", true).put("max_length", 500)),
            )))
    }
}
