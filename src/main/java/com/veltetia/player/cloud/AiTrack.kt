package com.veltetia.player.cloud

/**
 * 云端 AI 音轨。
 */
data class AiTrack(
    val trackId: String,
    val seq: Int,
    val title: String,
    val durationSeconds: Int,
    val coverUrl: String,
    val contentUrl: String,
    val mime: String,
    val sizeBytes: Long,
)
