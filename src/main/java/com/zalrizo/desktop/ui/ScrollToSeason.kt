package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

// Ensure the selected season header is visible in the strip, nudging the strip if not.
internal suspend fun scrollToSeason(ss: LazyListState, st: EpisodesState) {
    val seasonVisible = ss.layoutInfo.visibleItemsInfo.any {
        // Counts only if the header lies wholly inside the viewport; a partly clipped header still
        // triggers a scroll.
        it.index == st.season && it.offset >= 0 && it.offset + it.size <= ss.layoutInfo.viewportEndOffset
    }
    // Scrolling to one before the season leaves a neighbour visible on its left; season 0 clamps
    // to 0.
    if (!seasonVisible) ss.animateScrollToItem((st.season - 1).coerceAtLeast(0))
}
