package com.veltetia.player.cloud

/**
 * 分享预览的数据容器。
 *
 * - songs：分享中的歌曲列表（复用 RemoteSong 容器）
 * - playlist：可选的歌单子对象，songUuids 引用 songs 中的歌曲
 */
data class SharePreview(
    val id: String,
    val code: String,
    val title: String,
    val note: String,
    val expiresAt: String,
    val authorName: String,
    val songCount: Int,
    val totalBytes: Long,
    /** 分享的歌曲列表 */
    val songs: List<RemoteSong>,
    /** 可选的歌单子对象，可能为 null */
    val playlist: RemotePlaylist?
) {
    /**
     * 用于 UI 展示的歌单名；若无 playlist 子对象或其名称为空白，回退到 title。
     */
    val playlistName: String
        get() = playlist?.name?.takeIf { it.isNotBlank() } ?: title
}
