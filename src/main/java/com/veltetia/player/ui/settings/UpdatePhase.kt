package com.veltetia.player.ui.settings

/**
 * UpdateDialog 阶段枚举。
 *
 * - [PROMPT]    — 发现新版本，提示用户更新
 * - [DOWNLOADING] — 下载进行中
 * - [ERROR]     — 下载失败，允许重试
 */
enum class UpdatePhase {
    /**
     * Entry order sets ordinal values; reordering changes ordinal and compareTo results.
     */
    PROMPT,
    DOWNLOADING,
    ERROR
}
