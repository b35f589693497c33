package com.veltetia.player.update

/**
 * 云端返回的最新版本信息（GET /api/app/update）。
 * [hasUpdate] 为 false 时其余字段无意义；[sizeText] 为 null 表示云端未给出安装包大小。
 */
data class UpdateInfo(
    val hasUpdate: Boolean,
    val versionName: String,
    val changelog: List<String>,
    val forceUpdate: Boolean,
    val apkUrl: String,
    val sizeText: String?,
)
