// Part of the cloud stand-in (see CloudStub.kt): membership, store, points, feature access, promo.
// Billing here never takes money: orders stay pending, card keys are refused, no points are granted.
package com.veltetia.stubs.cloud

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/** id, name, description, days, quota MB, points, price in fen. */
private val plans = listOf(
    listOf("member_month", "月度会员", "云空间 10 GB，格式转换与高解析度播放", 30, 10240, null, 1500),
    listOf("member_year", "年度会员", "云空间 10 GB，格式转换与高解析度播放", 365, 10240, null, 12800),
    listOf("points_500", "积分包 500", "用于 AI 创作", 0, null, 500, 990),
)

/** Features and the level each needs; there is no promo that lets a lower level pass. */
private val features = mapOf("player.converter" to "member")

private fun group(label: String, vararg items: Pair<String, String>) = JSONObject().put("label", label)
    .put("items", JSONArray(items.map { JSONObject().put("t", it.first).put("v", it.second) }))

/** The payment QR of an order: its URL as a PNG data URI. */
private fun qrPng(text: String): String {
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
    val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
    val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
}

internal fun CloudStub.billingRoutes() {
    route("GET", "/api/member/benefits") {
        JSONObject().put("title", "会员权益").put("subtitle", "测试服务器：不开通付费")
            .put("free", group("免费", "云空间" to "200 MB", "格式转换" to "不可用", "高解析度播放" to "不可用"))
            .put("member", group("会员", "云空间" to "10 GB", "格式转换" to "可用", "高解析度播放" to "可用"))
            .put("note", "本服务器为本机测试替身，不接入支付。")
    }
    route("GET", "/api/store/plans") {
        JSONObject().put("purchase_mode", "link").put("plans", JSONArray(plans.mapIndexed { i, p ->
            JSONObject().put("id", p[0]).put("name", p[1]).put("description", p[2]).put("duration_days", p[3])
                .put("quota_mb", p[4] ?: JSONObject.NULL).put("points", p[5] ?: JSONObject.NULL).put("price_fen", p[6])
                .put("sort_order", i).put("has_external_qr", false)
        }))
    }
    route("POST", "/api/store/purchase") { call ->
        val plan = plans.firstOrNull { it[0] == call.str("plan_id") } ?: throw Fail(404, "PLAN_NOT_FOUND", "套餐不存在")
        val order = Order(plan[0] as String, call.account).also { store.orders[it.id] = it }
        val url = "$baseUrl/api/store/orders/${order.id}"
        JSONObject().put("id", order.id).put("name", plan[1]).put("url", url).put("qr", qrPng(url)).put("mode", "link")
    }
    route("GET", "/api/store/orders/{id}") { call ->
        val order = store.orders[call.params["id"]] ?: throw Fail(404, "ORDER_NOT_FOUND", "订单不存在")
        JSONObject().put("id", order.id).put("plan_id", order.planId).put("status", order.status)
            .put("detail", "测试服务器未接入支付，订单不会完成")
    }
    route("POST", "/api/store/redeem") { call ->
        call.account
        throw Fail(400, "CARD_INVALID", "卡密无效或已被使用")
    }
    route("GET", "/api/points") { call ->
        val a = call.account
        JSONObject().put("available", a.points).put("reserved", 0)
            .put("total_granted", a.ledger.filter { it.change > 0 }.sumOf { it.change })
            .put("total_consumed", -a.ledger.filter { it.change < 0 }.sumOf { it.change })
            .put("today_checked_in", false).put("checkin_reward", 0).put("server_date", java.time.LocalDate.now().toString())
            .put("register_bonus", 0).put("checkin_reward_config", 0)
            .put("rules_md", "测试服务器不发放积分。")
    }
    route("GET", "/api/points/ledgers") { call ->
        val a = call.account
        var balance = 0
        val rows = a.ledger.map { e -> balance += e.change; e to balance }.reversed()
        val from = call.query["cursor"]?.toIntOrNull() ?: 0
        val page = rows.drop(from).take(20)
        JSONObject().put("items", JSONArray(page.map { (e, b) ->
            JSONObject().put("id", e.id).put("change", e.change).put("balance", b).put("type", e.type)
                .put("summary", e.summary).put("business_type", e.businessType).put("created_at", e.createdAt)
        })).put("next_cursor", if (from + 20 < rows.size) (from + 20).toString() else "")
    }
    route("GET", "/api/features/access") { call ->
        val level = call.sessionOrNull?.account?.level ?: "free"
        val required = features[call.query["key"]]
        val allowed = required != null && (required == "free" || level == "member")
        JSONObject().put("level", level).put("baseLevel", level).put("requiredLevel", required ?: "")
            .put("allowed", allowed).put("reason", if (allowed) "" else if (required == null) "未知功能" else "该功能需要开通会员")
    }
    route("GET", "/api/promo/banner") { JSONObject().put("enabled", false) }
}
