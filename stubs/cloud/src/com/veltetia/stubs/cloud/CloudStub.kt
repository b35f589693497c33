/*
 * STAND-IN, not the real thing: a small local replacement for the cloud server that the app's
 * CloudClient talks to (accounts and device sessions, QR login approval, membership, store,
 * points, feature access, promo banner, AI capabilities, quotes and tasks (AiRoutes.kt), and the storage of synced songs,
 * playlists, shares and backups, which is real). Sign-in and billing are plain stand-ins: email
 * codes come back in the response instead of by mail, payment never completes,
 * card keys are always refused, AI generation gives a plain tone, a new account is unpaid with 0 points, and features that need a
 * paid level are refused. Only test code (by changing CloudStore directly) makes an account paid
 * or grants points; no HTTP route does. Everything is kept in memory and it listens on 127.0.0.1.
 *
 * Standalone: see README ("Cloud stand-in"). Tests start it in-process: CloudStub(0).start().
 */
package com.veltetia.stubs.cloud

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import org.json.JSONObject

/** An error answer: HTTP status plus the {code, detail} body that CloudApiException carries. */
class Fail(val status: Int, val code: String, val detail: String) : Exception(detail)

/** One request as a route handler sees it. */
class Call(val stub: CloudStub, val exchange: HttpExchange, val params: Map<String, String>) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bytes: ByteArray = exchange.requestBody.readBytes()
    val body: JSONObject by lazy { JSONObject(bytes.decodeToString().ifBlank { "{}" }) }

    /** The caller's session when an Authorization header is sent; a bad or expired token is a 401. */
    val sessionOrNull: Session? by lazy {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: return@lazy null
        val s = stub.store.sessions.values.firstOrNull { it.accessToken == token }
            ?: throw Fail(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        if (s.accessExpiresAt <= now()) throw Fail(401, "TOKEN_EXPIRED", "登录已过期")
        s.lastSeenAt = now()
        s.ip = exchange.remoteAddress.address.hostAddress
        s
    }
    val session: Session get() = sessionOrNull ?: throw Fail(401, "UNAUTHORIZED", "请先登录")
    val account: Account get() = session.account

    fun str(name: String): String = body.optString(name).trim()
}

/** Raw bytes answered with their own content type (JSON answers are JSONObject). */
class Raw(val type: String, val bytes: ByteArray)

class CloudStub(port: Int = DEFAULT_PORT) {
    private class Route(val method: String, val parts: List<String>, val handler: (Call) -> Any)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = mutableListOf<Route>()
    val store = CloudStore()
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Adds a route; `{name}` segments of the pattern become Call.params. */
    fun route(method: String, pattern: String, handler: (Call) -> Any) {
        routes += Route(method, pattern.split('/'), handler)
    }

    init {
        accountRoutes()
        billingRoutes()
        aiRoutes()
        syncRoutes()
        updateRoutes()
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
    }

    fun start(): CloudStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val (status, answer) = try {
            val parts = exchange.requestURI.rawPath.split('/')
            val route = routes.firstOrNull { r ->
                r.method == exchange.requestMethod && r.parts.size == parts.size &&
                    r.parts.indices.all { r.parts[it].startsWith('{') || r.parts[it] == parts[it] }
            } ?: throw Fail(404, "NOT_FOUND", "接口不存在")
            val params = route.parts.indices.filter { route.parts[it].startsWith('{') }
                .associate { route.parts[it].trim('{', '}') to URLDecoder.decode(parts[it], "UTF-8") }
            // One request at a time touches the store.
            200 to synchronized(store) { route.handler(Call(this, exchange, params)) }
        } catch (f: Fail) {
            f.status to JSONObject().put("code", f.code).put("detail", f.detail)
        } catch (e: Exception) {
            500 to JSONObject().put("code", "INTERNAL").put("detail", "服务器内部错误：${e.message}")
        }
        val (type, bytes) = when (answer) {
            is Raw -> answer.type to answer.bytes
            else -> "application/json; charset=utf-8" to answer.toString().toByteArray()
        }
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The app's default base URL (CloudClient.DEFAULT_BASE_URL) points at this port. */
        const val DEFAULT_PORT = 8790
    }
}

fun now(): Long = System.currentTimeMillis() / 1000

/** Standalone start: `[port]`, default 8790. */
fun main(args: Array<String>) {
    val stub = CloudStub(args.firstOrNull()?.toInt() ?: CloudStub.DEFAULT_PORT).start()
    println("云端测试服务器（stand-in）已启动：${stub.baseUrl}")
    Thread.currentThread().join()
}
