package com.veltetia.player.ui.playlist

/**
 * Maps an index to its item's content type. An index outside items throws
 * IndexOutOfBoundsException.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
