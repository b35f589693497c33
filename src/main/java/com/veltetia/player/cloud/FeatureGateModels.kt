/*
 * Maps a JSON object to FeatureAccess, turning blank level strings into null and parsing a nested
 * promo object when one is present.
 */
package com.veltetia.player.cloud

import org.json.JSONObject

fun parseFeatureAccess(json: JSONObject): FeatureAccess {
    // This is null when the key is absent or is not an object, which leaves promo null.
    val promoObj = json.optJSONObject("promo")
    return FeatureAccess(
        level = json.optString("level"),
        baseLevel = json.optString("baseLevel").takeIf { it.isNotBlank() },
        requiredLevel = json.optString("requiredLevel").takeIf { it.isNotBlank() },
        allowed = json.optBoolean("allowed"),
        reason = json.optString("reason"),
        promo = promoObj?.let {
            FeaturePromo(
                status = it.optString("status"),
                active = it.optBoolean("active"),
                startAt = it.optLong("startAt"),
                endAt = it.optLong("endAt"),
                level = it.optString("level"),
                label = it.optString("label").ifBlank { "限时免费" },
                note = it.optString("note"),
            )
        },
    )
}
