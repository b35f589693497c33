/*
 * Fetches one page of the points ledger, passing the cursor as a query parameter when given, and
 * turns each JSON item into a PointsLedgerItem with defaults for absent fields.
 */
package com.veltetia.player.cloud

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun CloudClient.aiLedgers(cursor: String?): PointsLedgerPage = withContext(Dispatchers.IO) {
    // A null or blank cursor requests the first page with no query string.
    val query = if (cursor.isNullOrBlank()) "" else "?cursor=${URLEncoder.encode(cursor, "UTF-8")}"
    val payload = request("/api/points/ledgers$query", "GET")
    // A missing items array yields an empty page rather than an error.
    val items = payload.optJSONArray("items") ?: JSONArray()
    PointsLedgerPage(
        items = buildList {
            for (index in 0 until items.length()) {
                val item = items.getJSONObject(index)
                add(PointsLedgerItem(
                    id = item.optString("id"),
                    change = item.optInt("change", 0),
                    balance = item.optInt("balance", 0),
                    type = item.optString("type", ""),
                    summary = item.optString("summary"),
                    businessType = item.optString("business_type"),
                    createdAt = item.optString("created_at")
                ))
            }
        },
        nextCursor = payload.optString("next_cursor").ifBlank { null }
    )
}
