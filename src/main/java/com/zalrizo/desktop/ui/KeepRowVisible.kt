package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

// Keep the moved episode row visible: scroll it into view one row below the top.
internal suspend fun keepRowVisible(st: EpisodesState, ls: LazyListState) {
    // Skipped before any move and when row is -1, so there is no scroll without a target.
    if (st.moved != 0 && st.row >= 0) {
        val vis = ls.layoutInfo.visibleItemsInfo
        val seen = vis.firstOrNull { it.index == st.row }
        if (seen == null || seen.offset < 0 || seen.offset + seen.size > ls.layoutInfo.viewportEndOffset) {
            // Targeting row - 1 leaves one row of context above; row 0 clamps to 0.
            ls.animateScrollToItem((st.row - 1).coerceAtLeast(0))
        }
    }
}
