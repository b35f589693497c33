/*
 * Holds the default remote-key bindings for each shortcut action, sorts key codes into media and
 * D-pad groups, and turns key codes into display labels. SettingsStore uses the defaults when no
 * bindings are stored and when bindings are reset. It uses the labels in the confirmation text
 * shown after a key is bound.
 */
package com.veltetia.player.data.settings

import android.view.KeyEvent

object RemoteShortcutKeys {

    /**
     * Default Android KeyEvent codes for each action. No code appears under more than one action,
     * so a lookup that takes the first match is unambiguous. The two volume actions start with no
     * keys and only gain keys by capture. D-pad down is grouped with next, while D-pad up has no
     * default.
     */
    val defaults: Map<ShortcutAction, List<Int>> = mapOf(
        ShortcutAction.PREVIOUS to listOf(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_DPAD_LEFT),
        ShortcutAction.NEXT to listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN),
        ShortcutAction.TOGGLE to listOf(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_HEADSETHOOK,
        ),
        ShortcutAction.VOLUME_UP to emptyList(),
        ShortcutAction.VOLUME_DOWN to emptyList(),
    )

    private val mediaKeys = setOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE,
        KeyEvent.KEYCODE_MEDIA_NEXT,
        KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_HEADSETHOOK,
    )

    private val dpadKeys = setOf(
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_DPAD_DOWN,
    )

    fun isMediaKey(keyCode: Int): Boolean = keyCode in mediaKeys

    fun isDpadKey(keyCode: Int): Boolean = keyCode in dpadKeys

    /**
     * Looks up a readable label and falls back to a generic label containing the raw number, so
     * any code can be shown. Declaring the table below this function is fine, because the object
     * finishes initializing before any outside call.
     */
    fun name(keyCode: Int): String = names[keyCode] ?: "按键 $keyCode"

    /**
     * The label table covers media, D-pad, confirm, enter, volume, back, menu, space, letter and
     * digit keys. Any other code gets the fallback in name.
     */
    private val names = mapOf(
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "播放/暂停",
        KeyEvent.KEYCODE_MEDIA_PLAY to "播放",
        KeyEvent.KEYCODE_MEDIA_PAUSE to "暂停",
        KeyEvent.KEYCODE_MEDIA_STOP to "停止",
        KeyEvent.KEYCODE_MEDIA_NEXT to "下一曲",
        KeyEvent.KEYCODE_MEDIA_PREVIOUS to "上一曲",
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "快进",
        KeyEvent.KEYCODE_MEDIA_REWIND to "快退",
        KeyEvent.KEYCODE_HEADSETHOOK to "耳机键",
        KeyEvent.KEYCODE_DPAD_LEFT to "←",
        KeyEvent.KEYCODE_DPAD_RIGHT to "→",
        KeyEvent.KEYCODE_DPAD_UP to "↑",
        KeyEvent.KEYCODE_DPAD_DOWN to "↓",
        KeyEvent.KEYCODE_DPAD_CENTER to "确定",
        KeyEvent.KEYCODE_ENTER to "回车",
        KeyEvent.KEYCODE_VOLUME_UP to "音量+",
        KeyEvent.KEYCODE_VOLUME_DOWN to "音量-",
        KeyEvent.KEYCODE_BACK to "返回",
        KeyEvent.KEYCODE_MENU to "菜单",
        KeyEvent.KEYCODE_SPACE to "空格",
        KeyEvent.KEYCODE_A to "A",
        KeyEvent.KEYCODE_B to "B",
        KeyEvent.KEYCODE_C to "C",
        KeyEvent.KEYCODE_D to "D",
        KeyEvent.KEYCODE_E to "E",
        KeyEvent.KEYCODE_F to "F",
        KeyEvent.KEYCODE_G to "G",
        KeyEvent.KEYCODE_H to "H",
        KeyEvent.KEYCODE_I to "I",
        KeyEvent.KEYCODE_J to "J",
        KeyEvent.KEYCODE_K to "K",
        KeyEvent.KEYCODE_L to "L",
        KeyEvent.KEYCODE_M to "M",
        KeyEvent.KEYCODE_N to "N",
        KeyEvent.KEYCODE_O to "O",
        KeyEvent.KEYCODE_P to "P",
        KeyEvent.KEYCODE_Q to "Q",
        KeyEvent.KEYCODE_R to "R",
        KeyEvent.KEYCODE_S to "S",
        KeyEvent.KEYCODE_T to "T",
        KeyEvent.KEYCODE_U to "U",
        KeyEvent.KEYCODE_V to "V",
        KeyEvent.KEYCODE_W to "W",
        KeyEvent.KEYCODE_X to "X",
        KeyEvent.KEYCODE_Y to "Y",
        KeyEvent.KEYCODE_Z to "Z",
        KeyEvent.KEYCODE_0 to "0",
        KeyEvent.KEYCODE_1 to "1",
        KeyEvent.KEYCODE_2 to "2",
        KeyEvent.KEYCODE_3 to "3",
        KeyEvent.KEYCODE_4 to "4",
        KeyEvent.KEYCODE_5 to "5",
        KeyEvent.KEYCODE_6 to "6",
        KeyEvent.KEYCODE_7 to "7",
        KeyEvent.KEYCODE_8 to "8",
        KeyEvent.KEYCODE_9 to "9",
    )
}
