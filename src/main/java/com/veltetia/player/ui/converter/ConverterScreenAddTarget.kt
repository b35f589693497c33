package com.veltetia.player.ui.converter

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.veltetia.player.data.db.SongEntity
import com.veltetia.player.ui.AppViewModel

// 把一条转换结果定位成 SongEntity；定位不到时提示稍后再试，定位到则设为待添加的歌曲。
internal suspend fun lookupAddTargetSong(
    model: AppViewModel,
    mediaStoreId: Long,
    outputName: String,
    base: String,
    context: Context,
    addTargetSong: MutableState<SongEntity?>,
) {
    // A null result leaves addTargetSong unchanged and shows the retry toast.
    val song = locateConvertedSong(model, mediaStoreId, outputName, base)
    if (song == null) {
        Toast.makeText(context, "歌曲还在处理，请稍后再试", Toast.LENGTH_SHORT).show()
    } else {
        addTargetSong.value = song
    }
}
