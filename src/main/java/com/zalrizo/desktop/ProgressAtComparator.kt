/*
 * Sorts Progress values with the largest at first, because b's value is compared against a's.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.Progress

internal class ProgressAtComparator<T> : Comparator<Progress> {
    override fun compare(a: Progress, b: Progress): Int = compareValues(b.at, a.at)
}
