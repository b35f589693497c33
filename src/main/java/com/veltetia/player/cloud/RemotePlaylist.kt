/*
 * Remote playlist record that lists its songs by uuid; orderIndex defaults to 0.
 */
package com.veltetia.player.cloud

data class RemotePlaylist(
    val uuid: String,
    val name: String,
    val sortType: Int,
    val songUuids: List<String>,
    val orderIndex: Int = 0,
    val bgStyleJson: String? = null
)
