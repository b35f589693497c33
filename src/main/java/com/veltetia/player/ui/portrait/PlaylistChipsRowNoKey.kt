package com.veltetia.player.ui.portrait

/**
 * Key function that maps every item, including null, to null.
 */
object PlaylistChipsRowNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
