/*
 * Draws the GroupEntry at a list index as a GroupRow, marked selected when its id equals selected.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class GroupItemContent(private val items: List<Any?>,
                                  private val flat: Boolean,
                                  private val selected: String?,
                                  private val counts: Boolean,
                                  private val onSelect: (String, List<String>) -> Unit
) {
    @Composable
    operator fun invoke(scope:  LazyItemScope, ix: Int) {
        // The cast throws if the item at ix is not a GroupEntry.
        val e = items[ix] as GroupEntry
        val shown = if (e.tag.isEmpty() && !flat) e.copy(name = nice(e.name)) else e
        val isSel = e.id == selected
        // Remembered by onSelect and entry, so the click lambda is rebuilt only when either
        // changes.
        val cb = remember(onSelect, e) { { onSelect(e.id, emptyList()) } }
        GroupRow(shown, isSel, false, counts, cb)
    }
}
