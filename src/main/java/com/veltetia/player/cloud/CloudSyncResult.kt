/*
 * Bundles a RemoteLibrary with a map of string keys to downloaded files.
 */
package com.veltetia.player.cloud

import java.io.File

data class CloudSyncResult(
    val library: RemoteLibrary,
    val downloadedFiles: Map<String, File>,
)
