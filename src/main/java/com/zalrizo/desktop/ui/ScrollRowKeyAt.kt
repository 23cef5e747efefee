package com.zalrizo.desktop.ui

// Maps a row index to the key of the item at that index.
class ScrollRowKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must be within items, otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
