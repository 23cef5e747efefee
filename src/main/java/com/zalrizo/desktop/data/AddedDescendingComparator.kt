/*
 * Orders items so that larger added values come first.
 */
package com.zalrizo.desktop.data

/** Newest first. */
class AddedDescendingComparator<T> : Comparator<BItem> {
    /**
     * Passing b before a reverses the natural order.
     */
    override fun compare(a: BItem, b: BItem): Int = compareValues(b.added, a.added)
}
