/*
 * Animates the page's scroll by a pointer's vertical scroll delta.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.ui.input.pointer.PointerInputChange

suspend fun scrollEpisodes(
    page: ScrollState,
    ch: PointerInputChange,
) {
    // Delta 2 scrolls 180 pixels; negative deltas scroll back.
    page.animateScrollBy(ch.scrollDelta.y * 90f)
}
