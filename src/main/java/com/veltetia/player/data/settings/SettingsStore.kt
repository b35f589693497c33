/*
 * Keeps app settings in one private SharedPreferences file and exposes them as properties, some
 * backed by Compose state so that UI reading them recomposes on change. Remote shortcut bindings
 * live in an in-memory map that is loaded once at construction and written back in full on every
 * change. Binding a key takes two steps: beginShortcutCapture marks which action is waiting for a
 * key, then the key handler passes the pressed code to captureShortcut. captureShortcut ends
 * capture and reports the result through shortcutMessage. One instance per process comes from get.
 */
package com.veltetia.player.data.settings

import android.content.Context
import androidx.compose.runtime.mutableStateOf

class SettingsStore private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("veltetia_settings", Context.MODE_PRIVATE)

    /**
     * Each list setting is mirrored in Compose state seeded from the stored value, so reads during
     * composition are tracked. Setters update the state first and then persist with apply, which
     * writes in the background.
     */
    private val listRemarkFontSizeState = mutableStateOf(prefs.getInt("list_remark_font_size", 14))
    private val listSongFontSizeState = mutableStateOf(prefs.getInt("list_song_font_size", 11))
    private val listRowHeightState = mutableStateOf(prefs.getInt("list_row_height", 62))
    private val listShowArtistState = mutableStateOf(prefs.getBoolean("list_show_artist", true))
    private val listShowAlbumState = mutableStateOf(prefs.getBoolean("list_show_album", false))
    private val listShowDurationState = mutableStateOf(prefs.getBoolean("list_show_duration", true))
    private val listShowAddedDateState = mutableStateOf(prefs.getBoolean("list_show_added_date", false))

    private val listShowPlaylistState = mutableStateOf(prefs.getBoolean("list_show_playlist", false))

    /**
     * This must be initialized after prefs, because loadShortcuts reads from it.
     */
    private val shortcutState = mutableStateOf(loadShortcuts())
    private val shortcutCaptureState = mutableStateOf<ShortcutAction?>(null)
    private val shortcutMessageState = mutableStateOf<String?>(null)

    /**
     * Unlike the list settings, these read prefs on every access and hold no Compose state, so
     * changing them does not trigger recomposition by itself.
     */
    var fadeEnabled: Boolean
        get() = prefs.getBoolean("fade_enabled", true)
        set(value) { prefs.edit().putBoolean("fade_enabled", value).apply() }

    var autoCheckUpdate: Boolean
        get() = prefs.getBoolean("auto_check_update", true)
        set(value) { prefs.edit().putBoolean("auto_check_update", value).apply() }

    var converterKbps: Int
        get() = prefs.getInt("converter_kbps", 320)
        set(value) { prefs.edit().putInt("converter_kbps", value).apply() }

    var converterAutoImport: Boolean
        get() = prefs.getBoolean("converter_auto_import", true)
        set(value) { prefs.edit().putBoolean("converter_auto_import", value).apply() }

    var converterOutputToMusicFolder: Boolean
        get() = prefs.getBoolean("converter_output_folder", true)
        set(value) { prefs.edit().putBoolean("converter_output_folder", value).apply() }

    var listRemarkFontSize: Int
        get() = listRemarkFontSizeState.value
        set(value) {
            listRemarkFontSizeState.value = value
            prefs.edit().putInt("list_remark_font_size", value).apply()
        }

    var listSongFontSize: Int
        get() = listSongFontSizeState.value
        set(value) {
            listSongFontSizeState.value = value
            prefs.edit().putInt("list_song_font_size", value).apply()
        }

    var listRowHeight: Int
        get() = listRowHeightState.value
        set(value) {
            listRowHeightState.value = value
            prefs.edit().putInt("list_row_height", value).apply()
        }

    var listShowArtist: Boolean
        get() = listShowArtistState.value
        set(value) {
            listShowArtistState.value = value
            prefs.edit().putBoolean("list_show_artist", value).apply()
        }

    var listShowAlbum: Boolean
        get() = listShowAlbumState.value
        set(value) {
            listShowAlbumState.value = value
            prefs.edit().putBoolean("list_show_album", value).apply()
        }

    var listShowDuration: Boolean
        get() = listShowDurationState.value
        set(value) {
            listShowDurationState.value = value
            prefs.edit().putBoolean("list_show_duration", value).apply()
        }

    var listShowAddedDate: Boolean
        get() = listShowAddedDateState.value
        set(value) {
            listShowAddedDateState.value = value
            prefs.edit().putBoolean("list_show_added_date", value).apply()
        }

    var listShowPlaylist: Boolean
        get() = listShowPlaylistState.value
        set(value) {
            listShowPlaylistState.value = value
            prefs.edit().putBoolean("list_show_playlist", value).apply()
        }

    val shortcutBindings: Map<ShortcutAction, List<Int>>
        get() = shortcutState.value

    val shortcutCapturing: ShortcutAction?
        get() = shortcutCaptureState.value

    var shortcutMessage: String?
        get() = shortcutMessageState.value
        set(value) { shortcutMessageState.value = value }

    /**
     * Returns the first action whose list contains the code, in the map's order, or null if the
     * code is unbound. captureShortcut rejects a key already bound to another action, so normally
     * at most one action matches.
     */
    fun actionForShortcut(keyCode: Int): ShortcutAction? =
        shortcutBindings.entries.firstOrNull { keyCode in it.value }?.key

    fun beginShortcutCapture(action: ShortcutAction) {
        shortcutCaptureState.value = action
        shortcutMessageState.value = "请按下遥控器上的按键…"
    }

    fun cancelShortcutCapture() {
        shortcutCaptureState.value = null
    }

    /**
     * Returns an empty string when no capture is pending. Capture is cleared before the checks, so
     * a rejected key also ends capture. For example, with the defaults, capturing VOLUME_UP and
     * pressing D-pad left finds that key under PREVIOUS and returns the conflict text without
     * changing any binding. Pressing an unused key instead appends it to the end of VOLUME_UP's
     * list.
     */
    fun captureShortcut(keyCode: Int): String {
        val action = shortcutCaptureState.value ?: return ""
        shortcutCaptureState.value = null

        val conflict = shortcutBindings.entries.firstOrNull { entry ->
            entry.key != action && keyCode in entry.value
        }?.key
        if (conflict != null) {
            val text = "该按键已用于「${conflict.title}」"
            shortcutMessageState.value = text
            return text
        }

        val current = shortcutBindings[action].orEmpty()
        if (keyCode in current) {
            val text = "该按键已绑定到「${action.title}」"
            shortcutMessageState.value = text
            return text
        }

        updateShortcuts {
            it + (action to it[action].orEmpty() + keyCode)
        }
        val text = "已把「${RemoteShortcutKeys.name(keyCode)}」绑定到${action.title}"
        shortcutMessageState.value = text
        return text
    }

    /**
     * Drops every occurrence of the code. An action missing from the map ends up present with an
     * empty list. The status message is left unchanged.
     */
    fun removeShortcut(action: ShortcutAction, keyCode: Int) {
        updateShortcuts {
            val codes = it[action].orEmpty().filterNot { code -> code == keyCode }
            it + (action to codes)
        }
    }

    /**
     * Also ends any pending capture and writes all defaults to storage, so afterwards a stored
     * value exists for every action.
     */
    fun resetShortcuts() {
        shortcutCaptureState.value = null
        shortcutState.value = RemoteShortcutKeys.defaults
        persistShortcuts(shortcutState.value)
        shortcutMessageState.value = "已恢复默认按键"
    }

    private fun updateShortcuts(transform: (Map<ShortcutAction, List<Int>>) -> Map<ShortcutAction, List<Int>>) {
        shortcutState.value = transform(shortcutState.value)
        persistShortcuts(shortcutState.value)
    }

    /**
     * Writes one comma-joined entry per enum value in a single batch, including actions absent
     * from the map, so every action has a stored entry after any change.
     */
    private fun persistShortcuts(bindings: Map<ShortcutAction, List<Int>>) {
        val editor = prefs.edit()
        ShortcutAction.values().forEach { action ->
            editor.putString(action.prefKey(), bindings[action].orEmpty().joinToString(","))
        }
        editor.apply()
    }

    /**
     * An action with no stored entry gets its default list. A stored entry is split on commas, and
     * any piece that is not an integer after trimming is dropped, so "12, x,7" loads as [12, 7].
     */
    private fun loadShortcuts(): Map<ShortcutAction, List<Int>> {
        return ShortcutAction.values().associateWith { action ->
            val raw = prefs.getString(action.prefKey(), null)
            if (raw == null) {
                RemoteShortcutKeys.defaults[action].orEmpty()
            } else {
                raw.split(",").mapNotNull { it.trim().toIntOrNull() }
            }
        }
    }

    private fun ShortcutAction.prefKey(): String = "shortcut_${name.lowercase()}"

    companion object {
        @Volatile private var instance: SettingsStore? = null

        /**
         * Double-checked locking on the volatile field builds a single instance, and contexts
         * passed to later calls are ignored. Only the application context is kept, so a passed
         * Activity is not held.
         */
        fun get(context: Context): SettingsStore =
            instance ?: synchronized(this) {
                instance ?: SettingsStore(context).also { instance = it }
            }
    }
}
