@file:JvmName("PlaybackClipKt")

package com.veltetia.player.player

import com.veltetia.player.data.db.SongEntity

/**
 * 判断一首歌是否在裁剪播放（单一规则来源）。
 *
 * 适配 -1 哨兵边界：start<0 起点=0、end<0 终点=整首时长；
 * 若实际窗口 [start,end] 与整首(0..duration)无实质差别 → 视为整首、不裁剪。
 * 纯函数，UI/菜单可安全调用。
 */
fun SongEntity.isTrimmedPlayback(): Boolean =
    ClipWindow.from(playStartMs, playEndMs, duration).isTrimmed
