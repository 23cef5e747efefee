package com.zalrizo.desktop.ui

/** Lookup for indexed lazy items that always returns null. */
private class IndexedNullKeyLookup(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] // still indexes the list, so an out-of-range index throws
        return null
    }
}
