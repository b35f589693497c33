// Part of the cloud stand-in (see CloudStub.kt): song files kept by sha256, each account's library
// (what sync and backup store and pull reads), and share codes another account can preview and claim.
package com.veltetia.stubs.cloud

import java.security.MessageDigest
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

private fun JSONArray?.list(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

private fun CloudStore.library(a: Account) = libraries.getOrPut(a.id) { Library() }

/** Song records are only taken when their file is already uploaded. */
private fun CloudStore.needFiles(songs: List<JSONObject>) {
    if (songs.any { it.isNull("sha256") || it.optString("sha256") !in files }) throw Fail(400, "FILE_MISSING", "歌曲文件尚未上传")
}

private fun Library.add(songs: List<JSONObject>, playlists: List<JSONObject>) {
    songs.forEach { this.songs[it.getString("uuid")] = it }
    playlists.forEach { this.playlists[it.getString("uuid")] = it }
}

private fun CloudStore.share(code: String): Share {
    val s = shares[code.uppercase()] ?: throw Fail(404, "SHARE_NOT_FOUND", "分享码不存在或已失效")
    if (s.expiresAt < Instant.now()) throw Fail(410, "SHARE_EXPIRED", "分享已过期")
    return s
}

private fun shareJson(s: Share) = JSONObject().put("id", s.id).put("code", s.code).put("title", s.title).put("note", "")
    .put("expires_at", s.expiresAt.toString())
    .put("author_name", s.owner.displayName.ifBlank { "用户" + s.owner.phone.takeLast(4) })
    .put("song_count", s.songs.size).put("total_bytes", s.songs.sumOf { it.optLong("file_size") })
    .put("songs", JSONArray(s.songs)).put("playlist", s.playlist ?: JSONObject.NULL)

internal fun CloudStub.syncRoutes() {
    route("POST", "/api/files/check") { call ->
        call.account
        val wanted = call.body.optJSONArray("sha256") ?: JSONArray()
        JSONObject().put("missing", JSONArray((0 until wanted.length()).map { wanted.getString(it) }.filter { it !in store.files }))
    }
    route("PUT", "/api/files/{sha256}") { call ->
        call.account
        val sha = call.params.getValue("sha256")
        if (sha256(call.bytes) != sha) throw Fail(400, "HASH_MISMATCH", "文件校验失败，请重试")
        store.files[sha] = call.bytes
        JSONObject().put("sha256", sha).put("size", call.bytes.size)
    }
    route("GET", "/api/files/{sha256}") { call ->
        call.account
        Raw("application/octet-stream", store.files[call.params.getValue("sha256")] ?: throw Fail(404, "FILE_NOT_FOUND", "云端没有这个文件"))
    }
    route("GET", "/api/library") { call ->
        val lib = store.library(call.account)
        JSONObject().put("songs", JSONArray(lib.songs.values)).put("playlists", JSONArray(lib.playlists.values))
    }
    route("POST", "/api/library") { call ->
        val songs = call.body.optJSONArray("songs").list()
        store.needFiles(songs)
        store.library(call.account).add(songs, call.body.optJSONArray("playlists").list())
        JSONObject().put("ok", true)
    }
    route("POST", "/api/shares") { call ->
        val songs = call.body.optJSONArray("songs").list()
        if (songs.isEmpty()) throw Fail(400, "EMPTY_SHARE", "没有可分享的歌曲")
        store.needFiles(songs)
        val s = Share(call.account, call.str("title"), songs, call.body.optJSONObject("playlist")).also { store.shares[it.code] = it }
        JSONObject().put("id", s.id).put("code", s.code).put("url", "$baseUrl/s/${s.code}")
            .put("total_bytes", songs.sumOf { it.optLong("file_size") })
    }
    route("GET", "/api/shares/{code}") { call -> shareJson(store.share(call.params.getValue("code"))) }
    route("POST", "/api/shares/{code}/claim") { call ->
        val s = store.share(call.params.getValue("code"))
        // What is claimed joins the claimer's library, so a later pull finds it too.
        store.library(call.account).add(s.songs, listOfNotNull(s.playlist))
        shareJson(s)
    }
}
