package com.zalrizo.desktop.ui

/** Key lookup for indexed lazy items: passes the index and its item to [key]. */
private class IndexedKeyLookup(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Indexes the list before calling key, so an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
