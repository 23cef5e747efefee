package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

// Jump back to the grid when the list is scrolled past it.
internal suspend fun scrollToGrid(list: LazyListState, gridAt: Int) {
    // Scrolls only when the grid is already above the first visible item.
    if (list.firstVisibleItemIndex > gridAt) list.scrollToItem(gridAt)
}
