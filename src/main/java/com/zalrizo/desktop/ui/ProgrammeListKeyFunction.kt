package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Epg

// Key lookup for itemsIndexed: passes each index and its programme to the key function.
class ProgrammeListKeyFunction(private val key: (Int, Epg) -> Any, private val items: List<Epg>) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws instead of producing a key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
