/*
 * Draws one lazy-grid cell: the index picks a SearchEntry from the shared list, which is converted
 * to a BItem and shown by PosterCard with a remembered click handler.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.SearchEntry

/** Grid cell content: shows the search entry at an index as a poster card. */
class SearchItemContent(private val items: List<Any?>, private val session: Session, private val qDelegate: MutableState<*>) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(p1: LazyGridItemScope, p2: Int) {
        // Throws if the index is out of range or the element is not a SearchEntry.
        val e: SearchEntry = items[p2] as SearchEntry
        val item: BItem = BItem(e.id, e.name, e.name, e.image, "", 0L, 0.0f, 0, "")
        // Keyed only on session and entry, so a changed qDelegate alone keeps the earlier handler.
        val onClick: () -> Unit = remember(session, e) { SearchEntryClick(session, e, qDelegate) }
        PosterCard(item, 170.dp, onClick = onClick)
    }
}
