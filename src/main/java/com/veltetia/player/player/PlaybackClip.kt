package com.veltetia.player.player

import com.veltetia.player.data.db.SongEntity

/**
 * A-B 区间归一：把"用户可能乱填"的 A/B（含反向、越界）规整成可播放的区间，
 * 或者判定"根本没做 A-B"（返回 (-1, -1)）。纯函数，UI 层只管调它，不重复判定。
 *
 *   - A≥B（含相等/反向）→ 退回整首（无效）
 *   - 越界 A/B → 夹到 [0, duration] 内
 *   - A<0（未设）→ 从 0 起；B<0（未设）→ 到整首结尾
 */
object PlaybackClip {

    /**
     * 归一后的区间；返回 (-1, -1) 表示"不做 A-B，正常播整首"。
     * 返回值：(normalizedA, normalizedB)。
     */
    fun normalize(startMs: Long, endMs: Long, fileDurationMs: Long): Pair<Long, Long> {
        val w = ClipWindow.from(startMs, endMs, fileDurationMs)
        // Anything ClipWindow does not mark as trimmed becomes (-1, -1). This includes A≥B,
        // windows under 1000 ms, and windows within 50 ms of both ends.
        return if (w.isTrimmed) w.startMs to w.endMs else -1L to -1L
    }

    /** 等同 `ClipWindow.from(...)`。 */
    fun windowOf(startMs: Long, endMs: Long, fileDurationMs: Long): ClipWindow =
        ClipWindow.from(startMs, endMs, fileDurationMs)
}

/**
 * 判断一首歌是否在裁剪播放（单一规则来源）。
 *
 * 适配 -1 哨兵边界：start<0 起点=0、end<0 终点=整首时长；
 * 若实际窗口 [start,end] 与整首(0..duration)无实质差别 → 视为整首、不裁剪。
 * 纯函数，UI/菜单可安全调用。
 */
fun SongEntity.isTrimmedPlayback(): Boolean =
    ClipWindow.from(playStartMs, playEndMs, duration).isTrimmed
