// Part of the cloud stand-in (see CloudStub.kt): app update check and the update file. The file is a
// small byte blob the stand-in makes itself, not a real APK. Nothing is published until test code
// adds an AppRelease to CloudStore.releases, so by default every check answers "no update".
package com.veltetia.stubs.cloud

import org.json.JSONArray
import org.json.JSONObject

/** One published app version; devices below [minVersionCode] must update. */
class AppRelease(val versionCode: Int, val versionName: String, val changelog: List<String>, val minVersionCode: Int = 0) {
    val file: ByteArray = ByteArray(256 * 1024) { (it * 31 + versionCode).toByte() }
}

internal fun CloudStub.updateRoutes() {
    route("GET", "/api/app/update") { call ->
        val current = call.query["version_code"]?.toIntOrNull() ?: throw Fail(400, "BAD_REQUEST", "缺少版本号")
        val latest = store.releases.maxByOrNull { it.versionCode }?.takeIf { it.versionCode > current }
            ?: return@route JSONObject().put("has_update", false)
        JSONObject().put("has_update", true).put("force_update", current < latest.minVersionCode)
            .put("version_code", latest.versionCode).put("version_name", latest.versionName)
            .put("changelog", JSONArray(latest.changelog)).put("size_bytes", latest.file.size)
            .put("apk_url", "$baseUrl/api/app/apk/${latest.versionCode}")
    }
    route("GET", "/api/app/apk/{versionCode}") { call ->
        val release = store.releases.firstOrNull { it.versionCode.toString() == call.params["versionCode"] }
            ?: throw Fail(404, "NOT_FOUND", "安装包不存在")
        Raw("application/vnd.android.package-archive", release.file)
    }
}
