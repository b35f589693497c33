/*
 * Three states of lyrics: loading, none found, or text.
 */
package com.veltetia.player.ui.nowplaying

sealed interface LyricsState {
    data object Loading : LyricsState
    data object Empty : LyricsState
    class HasLyrics(val content: String) : LyricsState
}
