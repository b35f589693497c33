/*
 * Immutable summary of one folder: its full path, display name and song count.
 */
package com.veltetia.player.data.media

data class FolderInfo(val path: String, val name: String, val songCount: Int)
