package com.veltetia.player.ui.converter

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.AppViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// 并发把每条转换结果定位成 SongEntity，过滤掉定位不到的并按 id 去重；
// 一条都没有时提示稍后再试。
internal suspend fun lookupBatchTargetSongs(
    context: Context,
    mediaStoreIds: List<Long>,
    model: AppViewModel,
    outputNames: List<String>,
    batchTargetSongs: MutableState<List<SongEntity>>,
) {
    // coroutineScope returns only after every lookup finishes. Results keep the input order.
    val deferred = coroutineScope {
        // Both lists are read with the same index, so outputNames must be at least as long as
        // mediaStoreIds.
        val result = mediaStoreIds.indices.map { index ->
            async {
                locateConvertedSong(
                    model,
                    mediaStoreIds[index],
                    outputNames[index],
                    outputNames[index].substringBefore('.'),
                )
            }
        }
        result.map { it.await() }
    }
    val songs = deferred
        .filterNotNull()
        .distinctBy { it.id }
    // If nothing was found, the previous batchTargetSongs value is kept.
    if (songs.isEmpty()) {
        Toast.makeText(context, "歌曲还在处理，请稍后再试", Toast.LENGTH_SHORT).show()
    } else {
        batchTargetSongs.value = songs
    }
}
