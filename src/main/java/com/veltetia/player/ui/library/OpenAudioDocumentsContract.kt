/*
 * Builds a document-picker request for audio files with multi-select turned on, and turns the
 * picker's reply into a list of URIs.
 */
package com.veltetia.player.ui.library

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

// Opens one or more audio documents and requests a persistable URI permission grant.
class OpenAudioDocumentsContract : ActivityResultContract<Unit, List<Uri>>() {
    override fun createIntent(context: Context, input: Unit): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "audio/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        // A cancelled picker or a missing result intent gives an empty list, never null.
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        val uris = mutableListOf<Uri>()
        // A multi-selection arrives in clipData. The single data URI is used only when clipData is
        // null, so a reply carrying both gives just the clip items.
        intent.clipData?.let { cd ->
            for (i in 0 until cd.itemCount) uris += cd.getItemAt(i).uri
        } ?: intent.data?.let { uris += it }
        return uris
    }
}
