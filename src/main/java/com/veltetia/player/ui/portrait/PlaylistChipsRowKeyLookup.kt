package com.veltetia.player.ui.portrait

/**
 * Returns key(items[index]). An index outside items throws IndexOutOfBoundsException.
 */
class PlaylistChipsRowKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(p1: Int) = key(items[p1]) }
