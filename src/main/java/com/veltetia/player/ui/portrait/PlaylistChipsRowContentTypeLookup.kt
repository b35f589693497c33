package com.veltetia.player.ui.portrait

/**
 * Returns contentType(items[index]). An index outside items throws IndexOutOfBoundsException.
 */
class PlaylistChipsRowContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? { override fun invoke(p1: Int) = contentType(items[p1]) }
