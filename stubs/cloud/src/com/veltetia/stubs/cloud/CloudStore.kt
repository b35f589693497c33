// Part of the cloud stand-in (see CloudStub.kt): what it keeps, in memory.
package com.veltetia.stubs.cloud

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class Account(val id: String, var phone: String, var email: String, var passwordHash: String) {
    var displayName = ""
    var bio = ""
    /** Avatar as the data URI the app sent ("" for none). */
    var avatar = ""
    /** Epoch seconds; 0 = never paid. No route sets it: only a test does. */
    var memberUntil = 0L
    /** Points movements, oldest first. No route grants points: only a test does; AI tasks reserve from them. */
    val ledger = mutableListOf<LedgerEntry>()

    val isMember: Boolean get() = memberUntil > now()
    val level: String get() = if (isMember) "member" else "free"
    val points: Int get() = ledger.sumOf { it.change }
}

class LedgerEntry(val change: Int, val type: String, val summary: String, val businessType: String = "") {
    val id: String = newId()
    val createdAt: String = Instant.now().toString()
}

class Session(val account: Account, val deviceName: String, val platform: String, var ip: String) {
    val id: String = newId()
    var accessToken: String = newId()
    var refreshToken: String = newId()
    var accessExpiresAt: Long = now() + ACCESS_TTL
    val createdAt: Long = now()
    var lastSeenAt: Long = now()

    fun rotate() {
        accessToken = newId()
        refreshToken = newId()
        accessExpiresAt = now() + ACCESS_TTL
    }

    companion object {
        const val ACCESS_TTL = 2 * 3600L
    }
}

/** A desktop sign-in waiting for a phone: pending → scanned → approved / rejected. */
class QrLogin(val deviceName: String, val platform: String, val clientVersion: String) {
    val id: String = newId()
    val verifyCode: String = digits(4)
    val expiresAt: Long = now() + 300
    var status = "pending"
    var scannedBy: Account? = null
    var session: Session? = null
}

class Order(val planId: String, val account: Account) {
    val id: String = newId()
    /** Payment never completes here. */
    val status = "pending"
}

/** One account's cloud library: song and playlist records (as the app sends them) by uuid. */
class Library {
    val songs = linkedMapOf<String, JSONObject>()
    val playlists = linkedMapOf<String, JSONObject>()
}

/** What one account offers under a code: song records and, for a playlist share, the playlist. */
class Share(val owner: Account, val title: String, val songs: List<JSONObject>, val playlist: JSONObject?) {
    val id: String = newId()
    val code: String = newId().take(8).uppercase()
    val expiresAt: Instant = Instant.now().plusSeconds(7 * 24 * 3600)
}

class CloudStore {
    /** Published app versions (UpdateRoutes.kt); none until one is added. */
    val releases = mutableListOf<AppRelease>()
    val accounts = mutableListOf<Account>()
    val sessions = linkedMapOf<String, Session>()
    /** "purpose:email" → code and its expiry. */
    val codes = mutableMapOf<String, Pair<String, Long>>()
    val qrLogins = mutableMapOf<String, QrLogin>()
    val orders = mutableMapOf<String, Order>()
    /** Uploaded song files by their sha256; a file is kept once, whoever uploads it. */
    val files = mutableMapOf<String, ByteArray>()
    /** Account id → its library. */
    val libraries = mutableMapOf<String, Library>()
    val shares = mutableMapOf<String, Share>()
    /** AI quotes and tasks by id (AiRoutes.kt). */
    val aiQuotes = mutableMapOf<String, AiQuoteRecord>()
    val aiTasks = linkedMapOf<String, AiTaskRecord>()

    fun byPhone(phone: String) = accounts.firstOrNull { phone.isNotBlank() && it.phone == phone }
    fun byEmail(email: String) = accounts.firstOrNull { email.isNotBlank() && it.email.equals(email, true) }

    fun newCode(purpose: String, email: String): String =
        digits(6).also { codes["$purpose:${email.lowercase()}"] = it to now() + 600 }

    /** A code is good once: checking it uses it up. */
    fun takeCode(purpose: String, email: String, code: String) {
        val saved = codes["$purpose:${email.lowercase()}"]
        if (saved == null || saved.first != code || saved.second <= now()) throw Fail(400, "CODE_INVALID", "验证码错误或已过期")
        codes.remove("$purpose:${email.lowercase()}")
    }

    fun newSession(account: Account, deviceName: String, platform: String, ip: String) =
        Session(account, deviceName.ifBlank { "未知设备" }, platform, ip).also { sessions[it.id] = it }
}

private val random = SecureRandom()

fun newId(): String = UUID.randomUUID().toString().replace("-", "")

fun digits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

fun hash(password: String): String =
    MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
