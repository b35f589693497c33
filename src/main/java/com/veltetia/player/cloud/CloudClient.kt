/*
 * Wraps every call to a configurable JSON web service for accounts, devices, QR sign-in,
 * membership, store, points, AI capabilities, banners, feature access, sharing and the account's
 * cloud library. Public suspend functions move to the IO dispatcher through io, then go through
 * request, authorized and send, which attach the access token and refresh it once on a 401.
 * Tokens, the user JSON and the server address live in prefs; refreshMutex, sessionGeneration and
 * lastRefreshGeneration together keep one refresh per token pair. Sync, share and backup hash
 * local files with SHA-256, ask which hashes the cloud lacks, upload those, then post library
 * JSON. Downloads and imported packages land in cloudDir named by hash, and the result maps each
 * hash to its file.
 */
package com.veltetia.player.cloud

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import com.veltetia.player.data.db.PlaybackStateEntity
import com.veltetia.player.data.db.PlaylistEntity
import com.veltetia.player.data.db.SongEntity
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 云端客户端：账号与登录设备、扫码登录、会员、商店与积分、功能权限、活动横幅，
 * 以及歌单同步、分享与领取、备份、云端曲库拉取和本机备份包的导出导入。
 * 令牌与用户保存在 SharedPreferences（access_token / refresh_token / user），服务器地址可在应用内修改。
 * 应用中只有一个实例（AppContainer.cloudClient）。
 */
class CloudClient(context: Context) {
    /**
     * Also holds base_url and the per-account ai_ keys made by aiIntentKey; opened on the
     * application context so the long-lived client keeps no shorter-lived context.
     */
    internal val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    /** Guards token reads and writes; a refresh runs while holding it, so only one runs at a time. */
    internal val refreshMutex = Any()

    /** Bumped whenever the stored tokens change (sign-in, refresh, sign-out, adopted web session). */
    internal var sessionGeneration = 0

    /** The generation whose refresh has already been tried; -1 when none was. */
    internal var lastRefreshGeneration = -1

    /**
     * Restores the last saved user at startup; an unparsable stored user becomes null instead of
     * failing construction. Usage is not restored here and stays null until a sign-in answer or
     * refreshAccountInternal fills it.
     */
    internal val _state = MutableStateFlow(
        CloudUiState(user = prefs.getString("user", null)?.let { runCatching { parseUser(it) }.getOrNull() })
    )
    /**
     * Read-only view of _state for the UI; every change goes through _state.
     */
    val state: StateFlow<CloudUiState> = _state.asStateFlow()

    /**
     * Read on each send, so a change made with setBaseUrl applies to the next call without
     * rebuilding the client.
     */
    val baseUrl: String get() = prefs.getString("base_url", null) ?: DEFAULT_BASE_URL

    /** 修改云端服务器地址；空白恢复默认。 */
    fun setBaseUrl(value: String) {
        // Stores the address without surrounding spaces or trailing slashes, because every path
        // begins with "/" and is appended directly; for example "  host:8790//  " is stored as
        // "host:8790".
        prefs.edit().putString("base_url", value.trim().trimEnd('/').ifBlank { DEFAULT_BASE_URL }).apply()
    }

    /**
     * A session counts as present while a refresh token is stored, even if the access token has
     * expired, since authorized can get a new pair on demand.
     */
    val hasSession: Boolean get() = !prefs.getString("refresh_token", null).isNullOrBlank()

    fun setMessage(message: String) {
        // Each setter copies the current state, so user, usage and the other fields stay as they
        // were.
        _state.value = _state.value.copy(message = message)
    }

    fun setBusy(busy: Boolean) {
        _state.value = _state.value.copy(busy = busy)
    }

    /** 面向用户的错误文案。 */
    fun userMessage(t: Throwable): String = when (t) {
        is CloudApiException -> t.detail.ifBlank { "云端请求失败（HTTP ${t.httpStatus}）" }
        is SocketTimeoutException -> "连接云端超时，请稍后重试"
        is IOException -> "无法连接云端，请检查网络或服务器地址"
        else -> t.message ?: "未知错误"
    }

    /**
     * Gives an empty string for network and other non-API errors, so callers can compare codes
     * without null checks.
     */
    fun errorCode(t: Throwable): String = (t as? CloudApiException)?.code.orEmpty()

    // ---- 账号 ----

    /** 请求邮箱验证码；测试服务器会直接返回验证码，正式发送到邮箱时返回 null。 */
    suspend fun requestCode(email: String, purpose: String, phone: String): String? = io {
        // The phone goes with the email and purpose in the same body; each value is trimmed before
        // sending.
        val body = JSONObject().put("email", email.trim()).put("purpose", purpose).put("phone", phone.trim())
        // optString gives "" when dev_code is absent, and ifBlank turns that into null.
        request("/api/auth/code", "POST", body).optString("dev_code").ifBlank { null }
    }

    suspend fun login(phone: String, password: String): CloudUser = io {
        // device() adds the device name and platform to the body; saveSession then stores the
        // returned tokens, user and usage and returns the user.
        saveSession(request("/api/auth/login", "POST", device().put("phone", phone.trim()).put("password", password)))
    }

    suspend fun register(phone: String, password: String, email: String, code: String): CloudUser = io {
        // Same answer handling as login: saveSession takes the tokens from the registration
        // answer, so a successful register also signs in.
        val body = device().put("phone", phone.trim()).put("password", password).put("email", email.trim()).put("code", code.trim())
        saveSession(request("/api/auth/register", "POST", body))
    }

    /** 邮箱验证码登录；没有手机号与密码的账号登录后 needsCredentialSetup 为 true。 */
    suspend fun verifyCode(email: String, code: String): CloudUser = io {
        // The answer has the same shape as a login answer, so saveSession handles it alike.
        saveSession(request("/api/auth/email-login", "POST", device().put("email", email.trim()).put("code", code.trim())))
    }

    /** 为邮箱账号补全手机号与密码。 */
    suspend fun setCredentials(phone: String, password: String): CloudUser = io {
        // Only the user is replaced; the stored tokens stay as they are.
        saveUser(request("/api/me/credentials", "POST", JSONObject().put("phone", phone.trim()).put("password", password)).getJSONObject("user"))
        // The !! holds because saveUser has just published a parsed user.
        _state.value.user!!
    }

    suspend fun resetPassword(phone: String, email: String, code: String, password: String) {
        // The answer is discarded and no token is stored, so the user still has to sign in
        // afterwards.
        io {
            val body = JSONObject().put("phone", phone.trim()).put("email", email.trim()).put("code", code.trim()).put("password", password)
            request("/api/auth/reset-password", "POST", body)
        }
    }

    /** 退出登录：通知云端注销本设备会话（失败也继续），再清除本地令牌。 */
    suspend fun logout() {
        io {
            // The server is called only when a refresh token is stored; runCatching swallows
            // network and API errors so the local session is cleared regardless.
            if (hasSession) runCatching { request("/api/auth/logout", "POST", JSONObject()) }
            clearSession()
        }
    }

    /**
     * Public wrapper that moves the blocking refreshAccountInternal onto the IO dispatcher.
     */
    suspend fun refreshAccount(): CloudUser = io { refreshAccountInternal() }

    /** Reads /api/me into the state; blocking, for callers already on the IO dispatcher. */
    internal fun refreshAccountInternal(): CloudUser {
        // Non-suspend so that redeemCard can call it inside its own io block.
        val payload = request("/api/me", "GET")
        saveUser(payload.getJSONObject("user"))
        // Usage is replaced only when the answer carries it; otherwise the previous usage stays in
        // the state.
        payload.optJSONObject("usage")?.let { _state.value = _state.value.copy(usage = parseUsage(it)) }
        return _state.value.user!!
    }

    // ---- 登录设备 ----

    suspend fun listSessions(): List<DeviceSession> = io {
        // objects() treats a missing items array as empty and drops non-object entries; absent
        // fields become "" or 0.
        request("/api/auth/sessions", "GET").optJSONArray("items").objects().map {
            DeviceSession(
                id = it.optString("id"),
                deviceName = it.optString("device_name"),
                platform = it.optString("platform"),
                ip = it.optString("ip"),
                createdAt = it.optLong("created_at"),
                lastSeenAt = it.optLong("last_seen_at"),
                current = it.optBoolean("current"),
            )
        }
    }

    suspend fun revokeSession(id: String) {
        // The id is URL-encoded, so reserved characters in it cannot change the path.
        io { request("/api/auth/sessions/${enc(id)}/revoke", "POST", JSONObject()) }
    }

    suspend fun revokeOtherSessions() {
        io { request("/api/auth/sessions/revoke-others", "POST", JSONObject()) }
    }

    // ---- 扫码登录（手机确认电脑端登录） ----

    suspend fun qrScan(qrId: String): QrScanInfo = io {
        // Absent fields read as "" or 0, so expiresIn is 0 when the server omits expires_in.
        request("/api/auth/qr/${enc(qrId)}/scan", "POST", JSONObject()).let {
            QrScanInfo(
                deviceName = it.optString("device_name"),
                platform = it.optString("platform"),
                clientVersion = it.optString("client_version"),
                verifyCode = it.optString("verify_code"),
                expiresIn = it.optInt("expires_in"),
            )
        }
    }

    /** approve 为 false 时拒绝该电脑端登录。 */
    suspend fun qrConfirm(qrId: String, approve: Boolean): Boolean = io {
        // Gives false when the answer has no ok field.
        request("/api/auth/qr/${enc(qrId)}/confirm", "POST", JSONObject().put("approve", approve)).optBoolean("ok")
    }

    // ---- 会员、商店与积分 ----

    suspend fun memberBenefits(): MemberBenefits = io {
        // Benefits come in two groups, free and member, both built by the local group helper.
        val p = request("/api/member/benefits", "GET")
        // A missing group object gives an empty label and no items; a blank src becomes null.
        fun group(o: JSONObject?) = MemberBenefitGroup(
            label = o?.optString("label").orEmpty(),
            items = o?.optJSONArray("items").objects().map {
                MemberBenefitItem(it.optString("t"), it.optString("v"), it.optString("src").ifBlank { null })
            },
        )
        MemberBenefits(p.optString("title"), p.optString("subtitle"), group(p.optJSONObject("free")), group(p.optJSONObject("member")), p.optString("note"))
    }

    suspend fun storePlans(): StorePlansBundle = io {
        // quota_mb, points and original_price_fen become null when absent or JSON null, unlike the
        // other numbers, which default to 0.
        val p = request("/api/store/plans", "GET")
        StorePlansBundle(
            plans = p.optJSONArray("plans").objects().map {
                StorePlan(
                    id = it.optString("id"),
                    name = it.optString("name"),
                    description = it.optString("description"),
                    durationDays = it.optInt("duration_days"),
                    quotaMb = it.optNullableLong("quota_mb"),
                    points = it.optNullableLong("points")?.toInt(),
                    priceFen = it.optInt("price_fen"),
                    badge = it.optString("badge").ifBlank { null },
                    sortOrder = it.optInt("sort_order"),
                    externalUrl = it.optString("external_url").ifBlank { null },
                    hasExternalQr = it.optBoolean("has_external_qr"),
                    originalPriceFen = it.optNullableLong("original_price_fen")?.toInt(),
                )
            }.sortedBy { it.sortOrder },
            purchaseMode = p.optString("purchase_mode"),
        )
    }

    /** 下单：返回支付链接与二维码，支付完成后会员由云端开通。 */
    suspend fun planPurchase(planId: String): PlanPurchaseInfo = io {
        // Absent fields read as "", so callers must check the url and qr strings before use.
        request("/api/store/purchase", "POST", JSONObject().put("plan_id", planId)).let {
            PlanPurchaseInfo(it.optString("id"), it.optString("name"), it.optString("url"), it.optString("qr"), it.optString("mode"))
        }
    }

    /** 兑换卡密；成功后刷新账户。 */
    suspend fun redeemCard(code: String): CardRedeemResult = io {
        // The redeem call comes first; if it fails, no account refresh is attempted.
        val p = request("/api/store/redeem", "POST", JSONObject().put("code", code.trim()))
        // A failed refresh is ignored, so a successful redeem still returns its result even if the
        // account state stays as it was.
        runCatching { refreshAccountInternal() }
        CardRedeemResult(p.optString("type"), p.optInt("points"), p.optInt("available"))
    }

    suspend fun aiPoints(): PointsSummary = io {
        // Every absent number reads as 0 and todayCheckedIn as false.
        request("/api/points", "GET").let {
            PointsSummary(
                available = it.optInt("available"),
                reserved = it.optInt("reserved"),
                totalGranted = it.optInt("total_granted"),
                totalConsumed = it.optInt("total_consumed"),
                todayCheckedIn = it.optBoolean("today_checked_in"),
                checkinReward = it.optInt("checkin_reward"),
                serverDate = it.optString("server_date"),
                registerBonus = it.optInt("register_bonus"),
                checkinRewardConfig = it.optInt("checkin_reward_config"),
                rulesMd = it.optString("rules_md"),
            )
        }
    }

    suspend fun aiCapabilities(): AiCapabilities = io {
        // pollAfterSeconds defaults to 5 when absent; a quote's expected_tracks defaults to 1 and
        // its unit to a fixed default string.
        val p = request("/api/ai/capabilities", "GET")
        AiCapabilities(
            enabled = p.optBoolean("enabled"),
            acceptingNewTasks = p.optBoolean("accepting_new_tasks"),
            demoMode = p.optBoolean("demo_mode"),
            pauseReason = p.optString("pause_reason"),
            configVersion = p.optString("config_version"),
            pollAfterSeconds = p.optInt("poll_after_seconds", 5),
            globalActiveLimit = p.optInt("global_active_limit"),
            userActiveLimit = p.optInt("user_active_limit"),
            userUnfinishedLimit = p.optInt("user_unfinished_limit"),
            maxQueued = p.optInt("max_queued"),
            capabilities = p.optJSONArray("capabilities").objects().map { c ->
                AiCapability(
                    id = c.optString("id"),
                    type = c.optString("type"),
                    group = c.optString("group").ifBlank { null },
                    label = c.optString("label"),
                    version = c.optString("version"),
                    enabled = c.optBoolean("enabled"),
                    quote = c.optJSONObject("quote")?.let { AiCapabilityQuote(it.optInt("points"), it.optString("unit", "次"), it.optInt("expected_tracks", 1)) },
                    fields = c.optJSONArray("fields").objects().map { f ->
                        AiField(
                            id = f.optString("id"),
                            type = f.optString("type"),
                            label = f.optString("label"),
                            required = f.optBoolean("required"),
                            placeholder = f.optString("placeholder").ifBlank { null },
                            default = f.optString("default").ifBlank { null },
                            maxLength = f.optNullableLong("max_length")?.toInt(),
                            min = if (f.has("min")) f.optDouble("min") else null,
                            max = if (f.has("max")) f.optDouble("max") else null,
                            options = f.optJSONArray("options").objects().map {
                                // The option price stays null when price_points is absent, which
                                // is distinct from a price of 0; field min and max likewise stay
                                // null when their keys are absent.
                                AiFieldOption(it.optString("value"), it.optString("label"), it.optNullableLong("price_points")?.toInt())
                            },
                        )
                    },
                )
            },
        )
    }

    // ---- 功能权限与活动 ----

    suspend fun promoBanner(): PromoBanner = io {
        // theme defaults to "gold" and endsAt to 0 when absent.
        request("/api/promo/banner", "GET").let {
            PromoBanner(
                enabled = it.optBoolean("enabled"),
                title = it.optString("title"),
                subtitle = it.optString("subtitle"),
                button = it.optString("button"),
                link = it.optString("link"),
                theme = it.optString("theme", "gold"),
                endsAt = it.optLong("ends_at"),
            )
        }
    }

    /** 查询功能可用性（如 "player.converter"）；未登录按免费档判断。 */
    suspend fun featureAccess(key: String): FeatureAccess = io {
        // The key is URL-encoded into the query string; with no stored token the call is sent
        // without an Authorization header.
        parseFeatureAccess(request("/api/features/access?key=${enc(key)}", "GET"))
    }

    // ---- 同步、分享、备份、拉取与导出包 ----
    // 歌曲文件按 sha256 存在云端，同一文件只上传一次；歌单与歌曲信息存在账号的云端曲库里。

    private val appContext: Context = context.applicationContext

    /** 从云端或备份包取回的歌曲文件：filesDir/cloud/<sha256>.<ext>。 */
    private val cloudDir: File get() = File(appContext.filesDir, "cloud")

    /** 分析歌单同步：可读的歌曲、云端已有多少、还要上传多少。 */
    suspend fun analyzePlaylistSync(songs: List<SongEntity>): SyncAnalysis = io { SyncPlan(songs).analysis() }

    /** 同步歌单：只上传云端还没有的文件，再把歌单与歌曲信息存进云端曲库；返回上传前的分析。 */
    suspend fun syncPlaylist(playlist: PlaylistEntity, songs: List<SongEntity>, onProgress: (TransferProgress) -> Unit): SyncAnalysis = io {
        // Building the plan already hashes every song and asks /api/files/check, so the same plan
        // is reused for upload, library and analysis.
        val plan = SyncPlan(songs)
        // Files are uploaded before the library is posted, so each sha256 the library names has
        // already been sent.
        plan.upload(onProgress)
        // The library holds only readable songs, while the playlist lists the uuids of all given
        // songs, unreadable ones included.
        request("/api/library", "POST", RemoteLibrary(plan.remoteSongs(), listOf(remotePlaylist(playlist, songs))).toJson())
        // missing was fixed when the plan was built, so the counts describe the state before this
        // upload.
        plan.analysis()
    }

    /** 备份歌单到云端曲库（同 syncPlaylist，不报告进度）。 */
    suspend fun backupPlaylist(playlist: PlaylistEntity, songs: List<SongEntity>): SyncAnalysis = syncPlaylist(playlist, songs) {}

    /** 备份单曲到云端曲库。 */
    suspend fun backupSong(song: SongEntity): RemoteSong = io {
        // A single-song plan; check throws IllegalStateException when the file cannot be read.
        val plan = SyncPlan(listOf(song))
        check(plan.readable.isNotEmpty()) { "没有可读取的歌曲文件" }
        plan.upload {}
        request("/api/library", "POST", RemoteLibrary(plan.remoteSongs(), emptyList()).toJson())
        // single() holds because the check above leaves exactly one readable song.
        plan.remoteSongs().single()
    }

    /** 分享歌单：生成分享码与链接（歌单应已同步，缺的文件仍会补传）。 */
    suspend fun sharePlaylist(playlist: PlaylistEntity, songs: List<SongEntity>): CloudShareResult = io {
        // A playlist share sends both the songs and the playlist order.
        share(playlist.name, songs, playlist)
    }

    /** 分享单首：文件未上传时先上传。 */
    suspend fun shareSong(song: SongEntity): CloudShareResult = io {
        // Falls back to the plain title when the display title is blank; no playlist is attached.
        share(song.displayTitle.ifBlank { song.title }, listOf(song), null)
    }

    /** 预览分享；可输入分享码或分享链接。 */
    suspend fun previewShare(input: String): SharePreview = io {
        // shareCode keeps the last path segment, upper-cased: "  host/s/ab12cd/ " becomes
        // "AB12CD", and a bare "ab12cd" also becomes "AB12CD".
        parsePreview(request("/api/shares/${enc(shareCode(input))}", "GET"))
    }

    /** 领取分享：下载其中的歌曲文件，返回待合并的曲库（文件按 sha256 索引）。 */
    suspend fun claimShare(code: String, onProgress: (TransferProgress) -> Unit): CloudSyncResult = io {
        // Same code handling as previewShare; the claim answer is parsed like a preview.
        val preview = parsePreview(request("/api/shares/${enc(shareCode(code))}/claim", "POST", JSONObject()))
        // The playlist list is empty when the share has none; songs without sha256 are kept in the
        // library but get no file.
        CloudSyncResult(RemoteLibrary(preview.songs, listOfNotNull(preview.playlist)), download(preview.songs, onProgress))
    }

    /** 读取账号的云端曲库（只取信息，不下载文件）。 */
    suspend fun pullLibrary(): RemoteLibrary = io { parseRemoteLibrary(request("/api/library", "GET")) }

    /** 下载选中的歌曲；结果只含选中的歌曲，以及含有它们的歌单（成员只留选中的）。 */
    suspend fun pullSelectedSongs(
        remote: RemoteLibrary,
        selectedUuids: Set<String>,
        onProgress: (TransferProgress) -> Unit,
    ): CloudSyncResult = io {
        // Only the selected songs are kept.
        val songs = remote.songs.filter { it.uuid in selectedUuids }
        // For example, playlist [a, b, c] with selection {b} becomes [b], and a playlist [c] ends
        // up empty.
        val playlists = remote.playlists.map { p -> p.copy(songUuids = p.songUuids.filter { it in selectedUuids }) }
            .filter { it.songUuids.isNotEmpty() }
        // Every selected song with a sha256 is downloaded; already present files are reused.
        CloudSyncResult(RemoteLibrary(songs, playlists), download(songs, onProgress))
    }

    /** 把这首歌在云端的备份下载到本机，返回文件。 */
    suspend fun syncSongToLocal(song: SongEntity): File = io {
        // The song is matched by its syncUuid, and only entries carrying a sha256 count, since
        // only those have a file to fetch.
        val remote = parseRemoteLibrary(request("/api/library", "GET")).songs
            .firstOrNull { it.uuid == song.syncUuid && it.sha256 != null } ?: throw IllegalStateException("云端没有这首歌的备份")
        // getValue cannot miss: the one song passed in has a sha256, and download keys its map by
        // that hash.
        download(listOf(remote)) {}.getValue(remote.sha256!!)
    }

    /**
     * 导出备份包（zip）：library.json（歌曲、歌单、播放状态）与 songs/<sha256>.<ext> 歌曲文件，写在缓存目录。
     * [playlistSongs] 给出各歌单按其排序的歌曲；读不到文件的歌曲只带信息。
     */
    suspend fun exportPackage(
        songs: List<SongEntity>,
        playlists: List<PlaylistEntity>,
        playbackState: PlaybackStateEntity?,
        songUuid: String?,
        playlistUuid: String?,
        playlistSongs: suspend (Long) -> List<SongEntity>,
    ): File {
        // playlistSongs is a suspend function and io takes a plain block, so each playlist's songs
        // are fetched here first, one after another, on the caller's dispatcher.
        val remotePlaylists = playlists.map { remotePlaylist(it, playlistSongs(it.id)) }
        return io {
            // Hashes every song by reading its whole file; an unreadable song gives null and is
            // exported with no sha256, no ext and size 0.
            val files = songs.map(::readLocal)
            // Playback refers to the song and playlist by the given uuids, not by local ids.
            val playback = playbackState?.let { RemotePlaybackState(playlistUuid, songUuid, it.positionMs, it.playMode, it.volume) }
            // zip pairs each song with its file by index, which holds because files was mapped
            // from songs in order.
            val library = RemoteLibrary(songs.zip(files, ::remoteSong), remotePlaylists, playback)
            // Local time, formatted with Locale.US so the digits stay ASCII.
            val out = File(appContext.cacheDir, "veltetia-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.zip")
            ZipOutputStream(out.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("library.json"))
                // library.json is written in UTF-8, which importPackage decodes back.
                zip.write(library.toJson().toString().toByteArray())
                // Songs with identical content share one entry; the songs/<sha256>.<ext> names are
                // what importPackage keys its files by.
                files.filterNotNull().distinctBy { it.sha256 }.forEach { f ->
                    zip.putNextEntry(ZipEntry("songs/${f.sha256}${f.ext?.let { ".$it" }.orEmpty()}"))
                    // The file is opened again and streamed into the entry, a second full read
                    // after hashing.
                    open(f.song).use { it.copyTo(zip) }
                }
            }
            // The package is left in the cache directory for the caller to share or move.
            out
        }
    }

    /** 导入 exportPackage 写的备份包：歌曲文件解到本机，返回待合并的曲库。 */
    suspend fun importPackage(uri: Uri): CloudSyncResult = io {
        // Filled by the library.json entry, wherever it appears in the archive; if several appear,
        // the last one wins.
        var library: RemoteLibrary? = null
        // Maps each sha256 to the file extracted for it.
        val files = mutableMapOf<String, File>()
        // openInputStream can return null, which is reported as FileNotFoundException; use on the
        // ZipInputStream closes this stream too.
        val input = appContext.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        // Entries that are neither library.json nor under songs/ are skipped.
        ZipInputStream(input).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                if (entry.name == "library.json") {
                    // readBytes on a ZipInputStream reads only the current entry.
                    library = parseRemoteLibrary(JSONObject(zip.readBytes().decodeToString()))
                } else if (entry.name.startsWith("songs/")) {
                    // Only the last path segment is kept, so every song file lands directly in
                    // cloudDir; an existing file of that name is overwritten.
                    val file = File(cloudDir, File(entry.name).name).apply { parentFile?.mkdirs() }
                    file.outputStream().use { zip.copyTo(it) }
                    // The key is the name before its first dot; a hex sha256 has none, so
                    // "songs/<sha256>.mp3" gives the sha256.
                    files[file.name.substringBefore('.')] = file
                }
            }
        }
        // Without library.json the import fails, though song files already extracted stay in
        // cloudDir.
        CloudSyncResult(library ?: throw IllegalStateException("不是有效的备份包"), files)
    }

    /** A song's readable file: its sha256, size and extension. */
    private class LocalFile(val song: SongEntity, val sha256: String, val size: Long, val ext: String?)

    /** The songs' readable files and, of those, the ones the cloud lacks (one per sha256). */
    private inner class SyncPlan(val songs: List<SongEntity>) {
        /**
         * Index-aligned with songs, null where a file could not be read; analysis relies on that
         * alignment.
         */
        val files: List<LocalFile?> = songs.map(::readLocal)
        val readable: List<LocalFile> = files.filterNotNull()
        /**
         * With nothing readable, the check request is skipped entirely.
         */
        val missing: List<LocalFile> = if (readable.isEmpty()) emptyList() else {
            // Each hash is asked about once, even when several songs share it.
            val body = JSONObject().put("sha256", JSONArray(readable.map { it.sha256 }.distinct()))
            val lacking = request("/api/files/check", "POST", body).optJSONArray("missing").strings().toSet()
            // One entry per lacking hash, so equal files are uploaded once.
            readable.filter { it.sha256 in lacking }.distinctBy { it.sha256 }
        }

        /**
         * Example: songs A and B share hash h1, which the cloud lacks, C has h2, which it holds,
         * and D is unreadable: totalSongs 4, readableSongs 3, uploadCount 1, remoteCount 1 (only
         * C), unreadableCount 1.
         */
        fun analysis() = SyncAnalysis(
            totalSongs = songs.size,
            readableSongs = readable.size,
            totalBytes = readable.sumOf { it.size },
            uploadCount = missing.size,
            uploadBytes = missing.sumOf { it.size },
            remoteCount = readable.count { f -> missing.none { it.sha256 == f.sha256 } },
            unreadableCount = songs.size - readable.size,
            unreadableTitles = songs.filterIndexed { i, _ -> files[i] == null }.map { it.displayTitle.ifBlank { it.title } },
        )

        /**
         * Unreadable songs are left out, so the result can be shorter than songs.
         */
        fun remoteSongs(): List<RemoteSong> = readable.map { remoteSong(it.song, it) }

        /**
         * Progress is reported before each file with the bytes done so far, then once more at the
         * end; files of 3 MB and 1 MB give (0,2,0,4), (1,2,3,4) and (2,2,4,4) in MB.
         */
        fun upload(onProgress: (TransferProgress) -> Unit) {
            val total = missing.sumOf { it.size }
            var done = 0L
            missing.forEachIndexed { i, f ->
                onProgress(TransferProgress("upload", i, missing.size, done, total))
                // Goes through authorized, so a 401 can refresh tokens and resend; upload reopens
                // the song on each send, which a resend needs.
                authorized { send("/api/files/${f.sha256}", "PUT", null, it, upload = { open(f.song) }, size = f.size) }
                done += f.size
            }
            onProgress(TransferProgress("upload", missing.size, missing.size, done, total))
        }
    }

    /**
     * Prefers a readable dataPath and otherwise opens the content URI; when the resolver returns
     * null, FileNotFoundException is thrown.
     */
    private fun open(song: SongEntity): InputStream =
        song.dataPath.takeIf { it.isNotBlank() && File(it).canRead() }?.let { File(it).inputStream() }
            ?: appContext.contentResolver.openInputStream(Uri.parse(song.uri))
            ?: throw FileNotFoundException(song.uri)

    /** Hashes the song's file; null when it cannot be read. */
    private fun readLocal(song: SongEntity): LocalFile? = runCatching {
        // Any failure below, including an I/O or permission error, makes readLocal return null.
        val digest = MessageDigest.getInstance("SHA-256")
        var size = 0L
        // Reads in 64 KiB chunks, so memory use does not grow with file size, counting the bytes
        // as it goes.
        open(song).use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
                size += n
            }
        }
        val uri = Uri.parse(song.uri)
        // The extension comes from the dataPath name, or else the URI path; "/music/Song.MP3"
        // gives "MP3", and a name without a dot gives "".
        val ext = File(song.dataPath.ifBlank { uri.path.orEmpty() }).name.substringAfterLast('.', "").ifBlank {
            // Falls back to the extension the MIME type of the URI maps to; an unknown type gives
            // "".
            MimeTypeMap.getSingleton().getExtensionFromMimeType(appContext.contentResolver.getType(uri)).orEmpty()
        }
        // The digest becomes 64 lowercase hex characters; the extension is lower-cased, and a
        // blank one becomes null.
        LocalFile(song, digest.digest().joinToString("") { "%02x".format(it) }, size, ext.lowercase().ifBlank { null })
    }.getOrNull()

    /**
     * With a null file, sha256 and ext are null and fileSize is 0; exportPackage relies on this
     * for unreadable songs.
     */
    private fun remoteSong(song: SongEntity, file: LocalFile?) = RemoteSong(
        uuid = song.syncUuid,
        title = song.title,
        displayTitle = song.displayTitle,
        artist = song.artist,
        album = song.album,
        durationMs = song.duration,
        sha256 = file?.sha256,
        ext = file?.ext,
        playStartMs = song.playStartMs,
        playEndMs = song.playEndMs,
        fileSize = file?.size ?: 0,
        health = song.health,
    )

    /**
     * Song order follows the list given; a blank background style becomes null.
     */
    private fun remotePlaylist(playlist: PlaylistEntity, songs: List<SongEntity>) =
        RemotePlaylist(
            playlist.syncUuid, playlist.name, playlist.sortType, songs.map { it.syncUuid }, playlist.orderIndex,
            playlist.bgStyleJson.ifBlank { null },
        )

    /**
     * Every file is hashed and checked against the cloud, and missing ones are uploaded before the
     * share exists.
     */
    private fun share(title: String, songs: List<SongEntity>, playlist: PlaylistEntity?): CloudShareResult {
        val plan = SyncPlan(songs)
        check(plan.readable.isNotEmpty()) { "没有可读取的歌曲文件" }
        plan.upload {}
        // Only readable songs are included in the shared song list.
        val body = JSONObject().put("title", title).put("songs", JSONArray(plan.remoteSongs().map { it.toJson() }))
        // The playlist carries the uuids of all given songs, unreadable ones included.
        if (playlist != null) body.put("playlist", remotePlaylist(playlist, songs).toJson())
        return request("/api/shares", "POST", body).let {
            CloudShareResult(it.optString("id"), it.optString("code"), it.optString("url"), totalBytes = it.optLong("total_bytes"))
        }
    }

    /** A share link ends in its code; a bare code is taken as it is. */
    private fun shareCode(input: String) = input.trim().trimEnd('/').substringAfterLast('/').uppercase()

    /**
     * Shared by previewShare and claimShare, whose answers have the same shape.
     */
    private fun parsePreview(o: JSONObject) = SharePreview(
        id = o.optString("id"),
        code = o.optString("code"),
        title = o.optString("title"),
        note = o.optString("note"),
        expiresAt = o.optString("expires_at"),
        authorName = o.optString("author_name"),
        songCount = o.optInt("song_count"),
        totalBytes = o.optLong("total_bytes"),
        songs = o.optJSONArray("songs").objects().map(::parseRemoteSong),
        playlist = o.optJSONObject("playlist")?.let(::parseRemotePlaylist),
    )

    /** Fetches each file once (by sha256) into cloudDir; a file already there is kept. Keyed by sha256. */
    private fun download(songs: List<RemoteSong>, onProgress: (TransferProgress) -> Unit): Map<String, File> {
        // Songs without a sha256 have no file to fetch; equal hashes are fetched once.
        val wanted = songs.filter { it.sha256 != null }.distinctBy { it.sha256 }
        // total sums fileSize of the unique songs, so skipped existing files still count toward
        // done.
        val total = wanted.sumOf { it.fileSize }
        var done = 0L
        return wanted.mapIndexed { i, s ->
            onProgress(TransferProgress("download", i, wanted.size, done, total))
            // File(...).name keeps only the last segment, so the target always sits directly in
            // cloudDir.
            val file = File(cloudDir, File(s.sha256 + s.ext?.let { ".$it" }.orEmpty()).name)
            // An existing file is reused without checking its contents; otherwise send writes the
            // body through a .part file.
            if (!file.exists()) authorized { send("/api/files/${s.sha256}", "GET", null, it, into = file) }
            done += s.fileSize
            // The key is the sha256, which RemoteLibrary entries use to find their file.
            s.sha256!! to file
        }.toMap().also { onProgress(TransferProgress("download", wanted.size, wanted.size, done, total)) }
    }

    // ---- 会话与请求 ----

    internal fun parseUser(raw: String): CloudUser = JSONObject(raw).let {
        // membership defaults to "free"; the two expiry times are null when absent or JSON null.
        CloudUser(
            id = it.optString("id"),
            email = it.optString("email"),
            phone = it.optString("phone"),
            emailVerified = it.optBoolean("email_verified"),
            needsCredentialSetup = it.optBoolean("needs_credential_setup"),
            displayName = it.optString("display_name"),
            bio = it.optString("bio"),
            avatarUrl = it.optString("avatar_url"),
            membership = it.optString("membership", "free"),
            isMember = it.optBoolean("is_member"),
            quotaBytes = it.optLong("quota_bytes"),
            usedBytes = it.optLong("used_bytes"),
            memberExpiresAt = it.optNullableLong("member_expires_at"),
            quotaExpiresAt = it.optNullableLong("quota_expires_at"),
        )
    }

    /** Stores the user JSON and publishes it. */
    internal fun saveUser(user: JSONObject) {
        // Parsed before anything is stored, so a user that fails to parse is neither saved nor
        // published.
        val parsed = parseUser(user.toString())
        prefs.edit().putString("user", user.toString()).apply()
        _state.value = _state.value.copy(user = parsed)
    }

    /**
     * Both usage and user carry a quota and used bytes; usage also counts the files.
     */
    private fun parseUsage(o: JSONObject) = CloudUsage(
        quotaBytes = o.optLong("quota_bytes"),
        usedBytes = o.optLong("used_bytes"),
        fileCount = o.optInt("file_count"),
        quotaExpiresAt = o.optNullableLong("quota_expires_at"),
    )

    /** Takes the tokens, user and usage of a sign-in answer. */
    private fun saveSession(payload: JSONObject): CloudUser {
        // Bumping the generation makes any call that read the old token skip refreshing it; the
        // reset allows one refresh of the new pair.
        synchronized(refreshMutex) {
            sessionGeneration++
            lastRefreshGeneration = -1
            prefs.edit()
                .putString("access_token", payload.getString("access_token"))
                .putString("refresh_token", payload.getString("refresh_token"))
                .apply()
        }
        saveUser(payload.getJSONObject("user"))
        // Usage becomes null when the answer has none, unlike refreshAccountInternal, which keeps
        // the old value.
        _state.value = _state.value.copy(usage = payload.optJSONObject("usage")?.let(::parseUsage))
        return _state.value.user!!
    }

    private fun clearSession() {
        // Held under the lock, so no refresh can write new tokens between the bump and the
        // removal.
        synchronized(refreshMutex) {
            sessionGeneration++
            lastRefreshGeneration = -1
            // The ai_ keys from aiIntentKey are left in place.
            prefs.edit().remove("access_token").remove("refresh_token").remove("user").apply()
            _state.value = _state.value.copy(user = null, usage = null)
        }
    }

    /**
     * Falls back to "Android" when Build.MODEL is null.
     */
    private fun device() = JSONObject().put("device_name", Build.MODEL ?: "Android").put("platform", "android")

    /**
     * Sends one call to baseUrl + path with the access token. On 401 the token pair is refreshed
     * once (one refresh per token generation, under refreshMutex) and the call is sent again; a
     * refused refresh token ends the session.
     */
    internal fun request(path: String, method: String, body: JSONObject? = null): JSONObject =
        authorized { token -> send(path, method, body, token) }

    /**
     * Token and generation are read together under the lock so they match; the call itself runs
     * outside the lock so calls can proceed in parallel. If calls A and B both read generation 3
     * and get 401, A refreshes and sets 4, and B sees 4, skips refreshing and retries with the new
     * token.
     */
    private fun <T> authorized(call: (String?) -> T): T {
        val (token, generation) = synchronized(refreshMutex) { prefs.getString("access_token", null) to sessionGeneration }
        try {
            return call(token)
        } catch (e: CloudApiException) {
            // A 401 with no token was never a session problem, so it passes through without a
            // refresh.
            if (e.httpStatus != 401 || token == null) throw e
            synchronized(refreshMutex) {
                if (generation == sessionGeneration) {
                    // At most one refresh attempt per generation; a second 401 on the same pair is
                    // passed to the caller.
                    if (lastRefreshGeneration == generation) throw e
                    lastRefreshGeneration = generation
                    refreshTokens()
                }
            }
            // apply updates the in-memory preferences at once, so the new token is read here;
            // after clearSession none exists, and the original 401 is rethrown. This second call
            // is not retried again.
            return call(prefs.getString("access_token", null) ?: throw e)
        }
    }

    /** Called holding refreshMutex. */
    private fun refreshTokens() {
        // Without a refresh token the session is treated as expired.
        val refresh = prefs.getString("refresh_token", null) ?: throw CloudApiException(401, "SESSION_EXPIRED", "登录已失效，请重新登录")
        val payload = try {
            // Sent with no token and not through authorized, so a failing refresh cannot trigger
            // another refresh.
            send("/api/auth/refresh", "POST", JSONObject().put("refresh_token", refresh), null)
        } catch (e: CloudApiException) {
            if (e.httpStatus == 401) {
                // A refused refresh token ends the session locally.
                clearSession()
                throw CloudApiException(401, "SESSION_EXPIRED", "登录已失效，请重新登录")
            }
            // Other server errors, and the I/O errors below, reset the marker so a later call may
            // try again.
            lastRefreshGeneration = -1
            throw e
        } catch (e: IOException) {
            lastRefreshGeneration = -1
            throw e
        }
        // The new generation tells callers waiting on the lock that a refresh already happened.
        sessionGeneration++
        prefs.edit()
            .putString("access_token", payload.getString("access_token"))
            .putString("refresh_token", payload.getString("refresh_token"))
            .apply()
    }

    /** [upload] is sent as the raw body ([size] bytes); a good answer is written to [into] when given. */
    private fun send(
        path: String, method: String, body: JSONObject?, token: String?,
        upload: (() -> InputStream)? = null, size: Long = 0, into: File? = null,
    ): JSONObject {
        // The full URL is the current baseUrl plus the path.
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            // 15-second connect and 30-second read timeouts; a timeout surfaces as
            // SocketTimeoutException, which userMessage reports separately.
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.setRequestProperty("Accept", "application/json")
            if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The JSON body is written as UTF-8 bytes.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            if (upload != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                // Fixed-length streaming sends the file without buffering it whole, so size must
                // match the bytes the stream gives.
                conn.setFixedLengthStreamingMode(size)
                upload().use { input -> conn.outputStream.use { input.copyTo(it) } }
            }
            // Reading the response code completes the request, including any body written above.
            val status = conn.responseCode
            // Only successful answers go to the file; error answers fall through to the JSON error
            // handling below.
            if (into != null && status in 200..299) {
                // Written beside the target and renamed, so a broken download never stands as the file.
                val part = File(into.path + ".part").apply { parentFile?.mkdirs() }
                // Written to a .part file first and then renamed onto the target.
                conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                if (!part.renameTo(into)) throw IOException("无法保存文件")
                return JSONObject()
            }
            // Error answers are read from errorStream, which may be null; an absent body becomes
            // "".
            val text = (if (status < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() }.orEmpty()
            // A blank body counts as {}; text that is not JSON gives null.
            val json = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrNull()
            if (status !in 200..299) {
                // A non-JSON error gives an empty code and detail, so userMessage shows its
                // HTTP-status text.
                throw CloudApiException(status, json?.optString("code").orEmpty(), json?.optString("detail").orEmpty())
            }
            // A successful answer that is not JSON becomes a BAD_RESPONSE error.
            return json ?: throw CloudApiException(status, "BAD_RESPONSE", "云端返回了无法识别的数据")
        } finally {
            // Disconnects on every path, success or failure.
            conn.disconnect()
        }
    }

    // ---- AI 任务（供 aiCreateTask 使用） ----

    /** Key of a per-account saved value, so one account's pending request is never resent for another. */
    internal fun aiIntentKey(name: String): String = "ai_${_state.value.user?.id ?: "anon"}_$name"

    /**
     * A missing result gives null, a missing input gives an empty object, and pollAfterSeconds
     * defaults to 5.
     */
    internal fun parseTask(o: JSONObject): AiTask = AiTask(
        taskId = o.optString("task_id"),
        taskType = o.optString("task_type"),
        status = o.optString("status"),
        statusMessage = o.optString("status_message"),
        createdAt = o.optString("created_at"),
        updatedAt = o.optString("updated_at"),
        queuedAt = o.optString("queued_at"),
        startedAt = o.optString("started_at"),
        queueExpiresAt = o.optString("queue_expires_at"),
        waitingSeconds = o.optInt("waiting_seconds"),
        reservedPointsInitial = o.optInt("reserved_points_initial"),
        remainingReservedPoints = o.optInt("remaining_reserved_points"),
        settledPoints = o.optInt("settled_points"),
        releasedPoints = o.optInt("released_points"),
        pollAfterSeconds = o.optInt("poll_after_seconds", 5),
        safeToSubmitNew = o.optBoolean("safe_to_submit_new"),
        errorCode = o.optString("error_code"),
        hidden = o.optBoolean("hidden"),
        result = o.optJSONObject("result")?.let { r ->
            AiTaskResult(
                document = r.optJSONObject("document")?.let {
                    // A document result has its text fields and a draft version, which is 0 when
                    // absent.
                    AiDocumentResult(it.optString("title"), it.optString("content"), it.optString("draft_content"), it.optInt("draft_version"))
                },
                tracks = r.optJSONArray("tracks").objects().map {
                    // Missing track fields read as "" or 0; the list is then ordered by
                    // AiTrackSeqComparator.
                    AiTrack(
                        trackId = it.optString("track_id"),
                        seq = it.optInt("seq"),
                        title = it.optString("title"),
                        durationSeconds = it.optInt("duration_seconds"),
                        coverUrl = it.optString("cover_url"),
                        contentUrl = it.optString("content_url"),
                        mime = it.optString("mime"),
                        sizeBytes = it.optLong("size_bytes"),
                    )
                }.sortedWith(AiTrackSeqComparator()),
            )
        },
        capabilityId = o.optString("capability_id"),
        input = o.optJSONObject("input") ?: JSONObject(),
    )

    /**
     * DEFAULT_BASE_URL is used whenever base_url is unset or set blank.
     */
    companion object {
        /** The stand-in server on this machine (stubs/cloud, port 8790). */
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8790"
    }
}

/**
 * The block is not a suspend function, so nothing inside it can suspend; exportPackage therefore
 * calls its suspend lambda before entering.
 */
private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) { block() }

/**
 * Form encoding with UTF-8, used for path segments and the query value.
 */
private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * A null array gives an empty list, and non-object elements are dropped.
 */
internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * isNull is true for both a missing key and JSON null, so both give null; any other value goes
 * through optLong, which gives 0 when the value is not a number.
 */
private fun JSONObject.optNullableLong(name: String): Long? = if (isNull(name)) null else optLong(name)
