package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

// One visible page forward.
internal suspend fun scrollPageForward(state: LazyListState) {
    // Positive direction scrolls toward the end by one visible page.
    page(state, 1)
}
