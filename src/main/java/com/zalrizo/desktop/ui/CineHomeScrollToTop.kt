/*
 * Suspends while animating the given list back to its first item.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(list: LazyListState) = list.animateScrollToItem(0)
