package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import kotlinx.coroutines.CoroutineScope

// Rows of the browse list: top rated, newest, my list, and named rows. A row's
// "see all" action sets a filter and scrolls down to the grid.

private fun LazyListScope.topRatedRow(
    bb: BrowseBuilt?, tv: Boolean, filters: MutableState<Filters>,
    scope: CoroutineScope, list: LazyListState, gridAt: Int, session: Session,
) {
    item {
        // Only shown once there are enough rated titles to fill a row
        if (bb != null && bb.rated.size >= 6) {
            CjRow("Top rated " + (if(tv) "series" else "films"), bb.rated, {
                // A fresh Filters replaces the whole state, clearing any earlier genre or other
                // filter before the grid is shown.
                filters.value = Filters(sort = Sort.Rated); toGrid(scope, list, gridAt)
            }) { _, it -> CjCard(session, it, tv) }
        }
    }
}
private fun LazyListScope.newestRow(
    bb: BrowseBuilt?, tv: Boolean, filters: MutableState<Filters>,
    scope: CoroutineScope, list: LazyListState, gridAt: Int, session: Session,
) {
    item {
        if (bb != null) {
            // The row shows at most 30 titles. Its "see all" resets every filter to defaults, so
            // the grid shows everything.
            CjRow("New on ZalriZo", bb.newest.take(30), {
                filters.value = Filters(); toGrid(scope, list, gridAt)
            }) { _, it -> CjCard(session, it, tv, badge = Badge.New) }
        }
    }
}
private fun LazyListScope.myListRow(
    tv: Boolean, filters: MutableState<Filters>,
    scope: CoroutineScope, list: LazyListState, gridAt: Int,
    session: Session, data: BrowseData,
) {
    item {
        // Ids with no entry in data.byId are dropped, so the row can be shorter than the saved
        // list.
        val mine = (if(tv) session.myShows else session.myMovies).mapNotNull { data.byId[it] }
        CjRow("My List", mine, {
            filters.value = Filters(genre = "*mine"); toGrid(scope, list, gridAt)
        }) { _, it -> CjCard(session, it, tv) }
    }
}
private fun LazyListScope.namedRow(
    name: String, its: List<BItem>, tv: Boolean, session: Session,
) {
    item {
        // Named rows have no "see all" action.
        CjRow(name, its) { _, it -> CjCard(session, it, tv) }
    }
}
