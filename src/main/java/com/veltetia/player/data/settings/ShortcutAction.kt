/*
 * Lists the shortcut actions a remote key can trigger, each with a display title.
 */
package com.veltetia.player.data.settings

enum class ShortcutAction(val title: String) {
    PREVIOUS("上一曲"),
    NEXT("下一曲"),
    TOGGLE("播放 / 暂停"),
    VOLUME_UP("音量加"),
    VOLUME_DOWN("音量减"),
}
