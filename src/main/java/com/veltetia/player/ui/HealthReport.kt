package com.veltetia.player.ui

import com.veltetia.player.data.db.SongEntity

/** 体检结果。 */
data class HealthReport(
    val total: Int,
    val ok: Int,
    val unknown: Int,                 // 未能判定(不计入问题数)
    val missing: List<SongEntity>,
    val broken: List<SongEntity>,
    val allIds: List<Long>,           // 参与体检的全部歌曲 id
    val scopePlaylistId: Long?,       // 非空=只针对该歌单的体检
) {
    /** 缺失与损坏的歌曲数(不含 unknown)。 */
    val problemCount: Int
        get() = missing.size + broken.size
}
