/*
 * Shows a list as a horizontally scrolling row, with arrow buttons over its edges that move the
 * scroll one item back or forward. The row and the arrows share one LazyListState. The row's
 * scroll position decides which arrows show, and each click starts an animated scroll that updates
 * that same state.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// Horizontally scrolling row with back and forward arrow buttons.
@Composable
fun <T> ScrollRow(
    items: List<T>,
    step: Dp,
    content: @Composable (T) -> Unit,
) {
    val state = rememberLazyListState()
    // Click handlers cannot suspend, so animated scrolls run in this scope, which is cancelled
    // when the row leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // A Box lets the arrows overlay the row and align to its edges.
    Box(Modifier.fillMaxWidth()) {
        LazyRow(
            Modifier.dragScroll(state, false),
            state = state,
            contentPadding = PaddingValues(horizontal = Dim.pad),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) { items(items) { item -> content(item) } }

        // compute visibility from scroll position
        val canBack by remember { derivedStateOf { state.firstVisibleItemIndex > 0 || state.firstVisibleItemScrollOffset > 0 } }
        // Both flags use derivedStateOf, so the arrows recompose only when a flag flips, not on
        // every scrolled pixel.
        val canFwd by remember { derivedStateOf { state.canScrollForward } }

        // Back arrow (left)
        if (canBack) {
            Arrow(
                t = "\u2039",
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 8.dp),
                onClick = {
                    coroutineScope.launch {
                        // Example: first visible index 3 scrolls to 2. At index 0 with a partial
                        // offset, the target stays 0, bringing item 0 fully into view.
                        state.animateScrollToItem((state.firstVisibleItemIndex - 1).coerceAtLeast(0))
                    }
                },
            )
        }

        // Forward arrow (right)
        if (canFwd) {
            Arrow(
                t = "\u203a",
                modifier = Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
                onClick = {
                    coroutineScope.launch {
                        // Example: first visible index 3 scrolls to item 4. This button exists
                        // only while canScrollForward is true.
                        state.animateScrollToItem(state.firstVisibleItemIndex + 1)
                    }
                },
            )
        }
    }
}
