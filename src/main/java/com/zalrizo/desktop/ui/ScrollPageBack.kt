package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

// One visible page back.
internal suspend fun scrollPageBack(state: LazyListState) {
    // Negative direction scrolls toward the start by one visible page.
    page(state, -1)
}
