/*
 * Maps an index to key(index, items[index]) for list keying.
 */
package com.zalrizo.desktop.ui

class IndexedItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
