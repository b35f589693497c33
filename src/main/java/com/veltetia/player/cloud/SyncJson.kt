/*
 * Converts the sync library models to and from org.json objects with snake_case keys.
 * RemoteLibrary wraps the song and playlist arrays plus an optional playback state, and
 * parseRemoteLibrary undoes this by mapping each array through parseRemoteSong and
 * parseRemotePlaylist.
 */
package com.veltetia.player.cloud

import org.json.JSONArray
import org.json.JSONObject

// The wire and package form of the library models (snake_case keys, as the rest of the API).

internal fun RemoteSong.toJson(): JSONObject = JSONObject()
    .put("uuid", uuid).put("title", title).put("display_title", displayTitle).put("artist", artist).put("album", album)
    .put("duration_ms", durationMs).put("sha256", sha256 ?: JSONObject.NULL).put("ext", ext ?: JSONObject.NULL)
    .put("play_start_ms", playStartMs).put("play_end_ms", playEndMs).put("file_size", fileSize)
    .put("health", health ?: JSONObject.NULL)

internal fun RemotePlaylist.toJson(): JSONObject = JSONObject()
    .put("uuid", uuid).put("name", name).put("sort_type", sortType).put("song_uuids", JSONArray(songUuids))
    .put("order_index", orderIndex).put("bg_style_json", bgStyleJson ?: JSONObject.NULL)

/**
 * Null values go out as JSONObject.NULL because org.json's put with a null value removes the key
 * instead of writing null.
 */
internal fun RemoteLibrary.toJson(): JSONObject = JSONObject()
    .put("songs", JSONArray(songs.map { it.toJson() }))
    .put("playlists", JSONArray(playlists.map { it.toJson() }))
    .put("playback_state", playbackState?.let {
        JSONObject().put("playlist_uuid", it.playlistUuid ?: JSONObject.NULL).put("song_uuid", it.songUuid ?: JSONObject.NULL)
            .put("position_ms", it.positionMs).put("play_mode", it.playMode).put("volume", it.volume)
    } ?: JSONObject.NULL)

/**
 * A null receiver, which is what optJSONArray gives for an absent key, reads as an empty list.
 */
internal fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

/**
 * isNull is true for an absent key and for JSON null alike, so both give null rather than the
 * empty string optString would return.
 */
private fun JSONObject.optStringOrNull(name: String): String? = if (isNull(name)) null else optString(name)

/**
 * Absent play_start_ms and play_end_ms read as -1, the no-clip value SongEntity uses; other absent
 * numbers read as 0 and absent strings as "".
 */
internal fun parseRemoteSong(o: JSONObject) = RemoteSong(
    uuid = o.optString("uuid"),
    title = o.optString("title"),
    displayTitle = o.optString("display_title"),
    artist = o.optString("artist"),
    album = o.optString("album"),
    durationMs = o.optLong("duration_ms"),
    sha256 = o.optStringOrNull("sha256"),
    ext = o.optStringOrNull("ext"),
    playStartMs = o.optLong("play_start_ms", -1),
    playEndMs = o.optLong("play_end_ms", -1),
    fileSize = o.optLong("file_size"),
    health = o.optStringOrNull("health"),
)

internal fun parseRemotePlaylist(o: JSONObject) = RemotePlaylist(
    uuid = o.optString("uuid"),
    name = o.optString("name"),
    sortType = o.optInt("sort_type"),
    songUuids = o.optJSONArray("song_uuids").strings(),
    orderIndex = o.optInt("order_index"),
    bgStyleJson = o.optStringOrNull("bg_style_json"),
)

/**
 * optJSONObject gives null for a missing or non-object playback_state, so no placeholder state is
 * built.
 */
internal fun parseRemoteLibrary(o: JSONObject) = RemoteLibrary(
    songs = o.optJSONArray("songs").objects().map(::parseRemoteSong),
    playlists = o.optJSONArray("playlists").objects().map(::parseRemotePlaylist),
    playbackState = o.optJSONObject("playback_state")?.let {
        // Volume falls back to -1 when absent, while the other numbers fall back to 0.
        RemotePlaybackState(it.optStringOrNull("playlist_uuid"), it.optStringOrNull("song_uuid"), it.optLong("position_ms"), it.optInt("play_mode"), it.optInt("volume", -1))
    },
)
