/*
 * Describes one remote song: tags, duration, playStartMs and playEndMs in milliseconds, and
 * nullable sha256 and ext; fileSize defaults to 0.
 */
package com.veltetia.player.cloud

data class RemoteSong(
    val uuid: String,
    val title: String,
    val displayTitle: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val sha256: String?,
    val ext: String?,
    val playStartMs: Long,
    val playEndMs: Long,
    /** 文件大小，默认为 0。 */
    val fileSize: Long = 0,
    /** 歌曲健康状态字符串，可能为 null。 */
    val health: String? = null
)
