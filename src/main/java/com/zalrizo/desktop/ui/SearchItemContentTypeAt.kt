package com.zalrizo.desktop.ui

/** Maps a list index to the content type of the item at that index. */
class SearchItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; a null type puts every item in one shared content type.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
