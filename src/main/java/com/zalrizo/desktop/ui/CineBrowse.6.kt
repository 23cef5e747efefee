package com.zalrizo.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.BrowsePin
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BrowseData
import kotlinx.coroutines.CoroutineScope

// Content of the browse screen's lazy column: the home rows when not searching, the search
// results when searching, then the sticky filter bar and the grid rows.
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.browseLazyColumn(
    searching: Boolean, rows: List<Any>, bState: State<BrowseBuilt?>, session: Session, data: BrowseData,
    q: String, series: Boolean, foundState: State<List<Item>?>, itemsState: State<List<Item>?>,
    list: LazyListState, fState: MutableState<BrowseFilter>, scope: CoroutineScope,
    gridAt: Int, resume: List<Item>, pin: BrowsePin, cellW: Float,
) {
    val bb = browseValue(bState)

    // Exactly one of "found" or "hero" is emitted, depending on searching.
    if (searching) item("found") { foundItems(session, data, q, series, foundState, itemsState, this) }
    if (!searching) item("hero") { heroItem(bb, session, list, this) }

    if (!searching) item("providers") { providersItem(bb, fState, scope, list, gridAt, this) }
    if (!searching) {
        item("tiles") { tilesItem(bb, fState, scope, list, gridAt, this) }
        item("resume") { resumeItem(session, resume, data, series, this) }
        item("top") { topItem(bb, session, series, this) }
        item("trend") { trendItem(bb, series, session, this) }
        item("award") { awardItem(bb, series, session, this) }
        item("rated") { ratedItem(bb, series, fState, scope, list, gridAt, session, this) }
        item("new") { newItem(bb, fState, scope, list, gridAt, session, series, this) }
        item("mine") { mineItem(series, session, fState, scope, list, gridAt, data, this) }
        // When bb is null no group rows appear; keys come from the index, so "g0", "g1" and so on
        // stay unique.
        bb?.groups?.forEachIndexed { i, (name, its) -> item("g$i") { groupItem(name, its, session, series, this) } }
    }
    if (!searching) item("head") { headItem(series, itemsState, this) }
    // The filter bar is emitted whether or not searching, so it always pins to the top while the
    // home rows above it scroll away.
    stickyHeader("filters") { filtersHeader(list, gridAt, searching, session, data, series, pin, fState, scope, itemsState, bState, this) }

    // With zero rows, items below adds nothing, so this is the only content under the filter bar.
    if (rows.isEmpty()) item("empty") { emptyItem(searching, series, q, fState, foundState, this) }
    // Keys from rowKey must differ from each other and from the fixed item keys, since Compose
    // throws on a duplicate key in one lazy list.
    items(rows.size, key = { rowKey(it) }) { rowItem(rows, session, series, cellW, this, it) }
    item("end") { Spacer(Modifier.height(40.dp)) }
}
