package com.veltetia.player.data.media

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.veltetia.player.data.db.SongEntity
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 歌曲健康检测器：判断一首歌「文件还在不在 / 能不能播」，分两级检测。
 *
 *  - Level 1（廉价存在性）：本地文件检查 / ContentResolver 打开输入流。
 *  - Level 2（廉价可解码探针）：抽 DURATION 元数据验证可读。
 */
object SongHealthChecker {

    /** 解码探测超时，超时判定为 [SongHealth.UNKNOWN]。 */
    private const val DECODE_TIMEOUT_MS = 4_000L

    /**
     * 检测 [song] 的健康度。内部用 withContext(Dispatchers.IO)，调用方不必手动切线程。
     */
    suspend fun check(context: Context, song: SongEntity): SongHealth = withContext(Dispatchers.IO) {
        // A song that fails the existence check is reported MISSING without reaching the decode
        // probe, so it never comes back UNKNOWN.
        if (!level1(context, song)) return@withContext SongHealth.MISSING
        level2(context, song)
    }

    // ── Level 1 ──

    /** 存在性：本地路径 → 文件存在、非空且可读；内容 URI → ContentResolver 打开输入流试读。 */
    internal fun level1(context: Context, song: SongEntity): Boolean {
        val path = filePathOf(song)
        if (path.isNotBlank()) {
            val f = File(path)
            return f.isFile && f.length() > 0 && f.canRead()
        }
        // 内容 URI（SAF 或 content://）：打开输入流试探可达性
        val uri = runCatching { Uri.parse(song.uri) }.getOrNull() ?: return false
        return runCatching {
            // 记录的文件大小为 0 视为不可用
            context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0) && c.getLong(0) == 0L) return@runCatching false }
            val stream = context.contentResolver.openInputStream(uri) ?: return@runCatching false
            // Reading one byte proves the stream opens; an empty stream returns -1 and still
            // counts as present.
            stream.use { it.read() }
            true
        }.getOrElse { false }
    }

    // ── Level 2 ──

    /**
     * 可解码探针：用 MediaMetadataRetriever 抽 DURATION 验证可读。能解码 → OK；异常/抽不到 → BROKEN。
     * **超时 [DECODE_TIMEOUT_MS]**：超时判 UNKNOWN。仅在 IO 线程调。
     */
    internal suspend fun level2(context: Context, song: SongEntity): SongHealth {
        val uri = runCatching { Uri.parse(song.uri) }.getOrNull() ?: return SongHealth.BROKEN
        // The probe blocks in calls a timeout cannot interrupt, so it runs on its own and only the
        // wait for it is timed; a probe still blocked finishes in the background.
        return withTimeoutOrNull(DECODE_TIMEOUT_MS) { CoroutineScope(Dispatchers.IO).async {
            val retriever = MediaMetadataRetriever()
            try {
                if (uri.scheme == "file") retriever.setDataSource(uri.path) else retriever.setDataSource(context, uri)
                val dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                // A missing, non-numeric or zero duration all count as BROKEN.
                if (dur != null && dur > 0) SongHealth.OK else SongHealth.BROKEN
            } catch (e: Exception) {
                SongHealth.BROKEN
            } finally {
                // A failing release is swallowed so it cannot replace the probe result.
                runCatching { retriever.release() }
            }
        }.await() } ?: SongHealth.UNKNOWN  // 超时：判「暂不可测」
    }

    // ── 工具 ──

    /** 取本地绝对路径：优先用库自带的 dataPath，其次从 file:// URI 取；其他 URI 返回空串。 */
    fun filePathOf(song: SongEntity): String = when {
        // A non-blank dataPath wins even when the URI has another scheme.
        song.dataPath.isNotBlank() -> song.dataPath
        runCatching { Uri.parse(song.uri) }.getOrNull()?.let { it.scheme == "file" } == true ->
            runCatching { Uri.parse(song.uri).path }.getOrNull().orEmpty()
        else -> ""
    }
}
