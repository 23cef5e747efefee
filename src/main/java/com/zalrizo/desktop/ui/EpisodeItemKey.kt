/*
 * Turns an index into a key by passing it with items[index].
 */
package com.zalrizo.desktop.ui

private class EpisodeItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
