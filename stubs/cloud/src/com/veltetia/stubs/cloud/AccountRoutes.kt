// Part of the cloud stand-in (see CloudStub.kt): accounts, tokens, device sessions, QR login.
package com.veltetia.stubs.cloud

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private const val FREE_QUOTA = 200L * 1024 * 1024
private const val MEMBER_QUOTA = 10L * 1024 * 1024 * 1024

fun CloudStub.userJson(a: Account) = JSONObject()
    .put("id", a.id).put("email", a.email).put("phone", a.phone)
    .put("email_verified", a.email.isNotBlank())
    .put("needs_credential_setup", a.phone.isBlank() || a.passwordHash.isBlank())
    .put("display_name", a.displayName).put("bio", a.bio)
    .put("avatar_url", if (a.avatar.isBlank()) "" else "$baseUrl/api/avatars/${a.id}")
    .put("membership", a.level).put("is_member", a.isMember)
    .put("quota_bytes", quotaBytes(a)).put("used_bytes", 0L)
    .put("member_expires_at", if (a.memberUntil > 0) a.memberUntil else JSONObject.NULL)
    .put("quota_expires_at", JSONObject.NULL)

fun quotaBytes(a: Account) = if (a.isMember) MEMBER_QUOTA else FREE_QUOTA

fun CloudStub.meJson(a: Account) = JSONObject().put("user", userJson(a)).put(
    "usage",
    JSONObject().put("quota_bytes", quotaBytes(a)).put("used_bytes", 0L).put("file_count", 0).put("quota_expires_at", JSONObject.NULL),
)

private fun CloudStub.signedIn(call: Call, a: Account): JSONObject {
    val s = store.newSession(a, call.str("device_name"), call.str("platform"), call.exchange.remoteAddress.address.hostAddress)
    return meJson(a).put("access_token", s.accessToken).put("refresh_token", s.refreshToken)
}

private fun needPassword(password: String) {
    if (password.length < 6) throw Fail(400, "WEAK_PASSWORD", "密码至少 6 位")
}

private fun CloudStore.needFreePhone(phone: String) {
    if (phone.isBlank()) throw Fail(400, "PHONE_REQUIRED", "请填写手机号")
    if (byPhone(phone) != null) throw Fail(409, "PHONE_TAKEN", "该手机号已注册")
}

internal fun CloudStub.accountRoutes() {
    route("POST", "/api/auth/code") { call ->
        val email = call.str("email")
        val purpose = call.str("purpose").ifBlank { "register" }
        if (!email.contains('@')) throw Fail(400, "EMAIL_INVALID", "邮箱格式不正确")
        if (purpose == "register" && store.byEmail(email) != null) throw Fail(409, "EMAIL_TAKEN", "该邮箱已注册")
        if (purpose == "reset" && store.byEmail(email) == null) throw Fail(404, "EMAIL_UNKNOWN", "该邮箱未注册")
        // No mail is sent: the code goes back in the answer and the app shows it.
        JSONObject().put("dev_code", store.newCode(purpose, email))
    }
    route("POST", "/api/auth/register") { call ->
        val (phone, email) = call.str("phone") to call.str("email")
        store.needFreePhone(phone)
        needPassword(call.body.optString("password"))
        if (store.byEmail(email) != null) throw Fail(409, "EMAIL_TAKEN", "该邮箱已注册")
        store.takeCode("register", email, call.str("code"))
        val a = Account(newId(), phone, email, hash(call.body.optString("password")))
        store.accounts += a
        signedIn(call, a)
    }
    route("POST", "/api/auth/login") { call ->
        val a = store.byPhone(call.str("phone"))
        if (a == null || a.passwordHash.isBlank() || a.passwordHash != hash(call.body.optString("password"))) {
            throw Fail(400, "INVALID_CREDENTIALS", "手机号或密码错误")
        }
        signedIn(call, a)
    }
    route("POST", "/api/auth/email-login") { call ->
        val email = call.str("email")
        store.takeCode("login", email, call.str("code"))
        // An email seen for the first time gets an account that still needs a phone and password.
        val a = store.byEmail(email) ?: Account(newId(), "", email, "").also { store.accounts += it }
        signedIn(call, a)
    }
    route("POST", "/api/auth/reset-password") { call ->
        val a = store.byEmail(call.str("email"))
        if (a == null || a.phone != call.str("phone")) throw Fail(400, "ACCOUNT_MISMATCH", "手机号与邮箱不匹配")
        needPassword(call.body.optString("password"))
        store.takeCode("reset", a.email, call.str("code"))
        a.passwordHash = hash(call.body.optString("password"))
        store.sessions.values.removeAll { it.account == a }
        JSONObject().put("ok", true)
    }
    route("POST", "/api/auth/refresh") { call ->
        val s = store.sessions.values.firstOrNull { it.refreshToken == call.str("refresh_token") }
            ?: throw Fail(401, "REFRESH_INVALID", "登录已失效，请重新登录")
        s.rotate()
        JSONObject().put("access_token", s.accessToken).put("refresh_token", s.refreshToken)
    }
    route("POST", "/api/auth/logout") { call ->
        store.sessions.remove(call.session.id)
        JSONObject().put("ok", true)
    }
    route("GET", "/api/me") { call -> meJson(call.account) }
    route("POST", "/api/me/profile") { call ->
        val a = call.account
        a.displayName = call.str("displayName").take(32)
        a.bio = call.str("bio").take(200)
        // The app sends a new data URI, "" to remove, or the current avatar's URL to keep it.
        if (call.body.has("avatar") && !call.str("avatar").startsWith("http")) a.avatar = call.body.optString("avatar")
        JSONObject().put("user", userJson(a))
    }
    route("GET", "/api/avatars/{id}") { call ->
        val a = store.accounts.firstOrNull { it.id == call.params["id"] && it.avatar.isNotBlank() }
            ?: throw Fail(404, "NOT_FOUND", "头像不存在")
        Raw(a.avatar.substringAfter("data:").substringBefore(';'), Base64.getDecoder().decode(a.avatar.substringAfter("base64,")))
    }
    route("POST", "/api/me/credentials") { call ->
        val a = call.account
        val phone = call.str("phone")
        if (phone != a.phone) store.needFreePhone(phone)
        needPassword(call.body.optString("password"))
        a.phone = phone
        a.passwordHash = hash(call.body.optString("password"))
        JSONObject().put("user", userJson(a))
    }

    // ---- device sessions ----
    route("GET", "/api/auth/sessions") { call ->
        val me = call.session
        JSONObject().put("items", JSONArray(store.sessions.values.filter { it.account == me.account }.map {
            JSONObject().put("id", it.id).put("device_name", it.deviceName).put("platform", it.platform).put("ip", it.ip)
                .put("created_at", it.createdAt).put("last_seen_at", it.lastSeenAt).put("current", it == me)
        }))
    }
    route("POST", "/api/auth/sessions/{id}/revoke") { call ->
        val s = store.sessions[call.params["id"]]?.takeIf { it.account == call.account }
            ?: throw Fail(404, "SESSION_NOT_FOUND", "该设备已退出")
        store.sessions.remove(s.id)
        JSONObject().put("ok", true)
    }
    route("POST", "/api/auth/sessions/revoke-others") { call ->
        val me = call.session
        store.sessions.values.removeAll { it.account == me.account && it != me }
        JSONObject().put("ok", true)
    }

    // ---- QR login: a desktop creates and polls; the signed-in phone scans, then approves or rejects ----
    route("POST", "/api/auth/qr") { call ->
        val qr = QrLogin(call.str("device_name").ifBlank { "电脑端" }, call.str("platform").ifBlank { "desktop" }, call.str("client_version"))
        store.qrLogins[qr.id] = qr
        JSONObject().put("qr_id", qr.id).put("verify_code", qr.verifyCode).put("expires_in", qr.expiresAt - now())
    }
    route("GET", "/api/auth/qr/{id}") { call ->
        val qr = store.qrLogins[call.params["id"]] ?: throw Fail(404, "QR_NOT_FOUND", "二维码不存在")
        val status = if (qr.expiresAt <= now() && qr.status in setOf("pending", "scanned")) "expired" else qr.status
        JSONObject().put("status", status).also { out ->
            // The desktop collects its tokens once.
            qr.session?.let { out.put("access_token", it.accessToken).put("refresh_token", it.refreshToken); qr.session = null }
        }
    }
    route("POST", "/api/auth/qr/{id}/scan") { call ->
        val qr = openQr(call)
        if (qr.scannedBy != null && qr.scannedBy != call.account) throw Fail(409, "QR_TAKEN", "该二维码已被其他账号扫描")
        qr.scannedBy = call.account
        qr.status = "scanned"
        JSONObject().put("device_name", qr.deviceName).put("platform", qr.platform).put("client_version", qr.clientVersion)
            .put("verify_code", qr.verifyCode).put("expires_in", qr.expiresAt - now())
    }
    route("POST", "/api/auth/qr/{id}/confirm") { call ->
        val qr = openQr(call)
        if (qr.scannedBy != call.account) throw Fail(409, "QR_NOT_SCANNED", "请先扫描二维码")
        if (call.body.optBoolean("approve")) {
            qr.session = store.newSession(call.account, qr.deviceName, qr.platform, "")
            qr.status = "approved"
        } else {
            qr.status = "rejected"
        }
        JSONObject().put("ok", true)
    }
}

private fun CloudStub.openQr(call: Call): QrLogin {
    val qr = store.qrLogins[call.params["id"]] ?: throw Fail(404, "QR_NOT_FOUND", "二维码不存在")
    if (qr.expiresAt <= now() || qr.status !in setOf("pending", "scanned")) throw Fail(410, "QR_EXPIRED", "二维码已失效，请在电脑端刷新")
    return qr
}
