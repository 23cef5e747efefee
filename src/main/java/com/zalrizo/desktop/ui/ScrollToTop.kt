package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

// Animate the list back to its first item.
internal suspend fun scrollToTop(list: LazyListState) {
    // Unlike scrollToGrid, this animates and always runs, even at the top.
    list.animateScrollToItem(0)
}
