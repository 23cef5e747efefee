/*
 * Draws the GroupEntry at a lazy-list index as a GroupRow with its name as stored, selected when
 * its id equals selected.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class GroupItemContent2(private val items: List<Any?>,
                                   private val selected: String?,
                                   private val counts: Boolean,
                                   private val onSelect: (String, List<String>) -> Unit
) {
    @Composable
    operator fun invoke(scope:  LazyItemScope, ix: Int) {
        val e = items[ix] as GroupEntry
        val isSel = e.id == selected
        // Rebuilt only when onSelect or the entry changes.
        val cb = remember(onSelect, e) { { onSelect(e.id, emptyList()) } }
        GroupRow(e, isSel, false, counts, cb)
    }
}
