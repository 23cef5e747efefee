package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
// CjRow — label + hover arrows + drag-to-scroll
// ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun <T> CjRow(
    title: String,
    items: List<T>,
    onViewAll: (() -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
    bottom: Dp = 36.dp,
    item: @Composable (index: Int, item: T) -> Unit,
) {
    // An empty list shows neither label nor row. Because this returns before the remember calls,
    // scroll position and hover state start fresh when items reappear.
    if (items.isEmpty()) return
    val scroll = rememberLazyListState()
    val scope = rememberCoroutineScope()
    var hovered by remember { mutableStateOf(false) }

    // Hover is tracked on the whole column, so arrows also appear while over the label.
    Column(
        Modifier.fillMaxWidth().padding(top = 10.dp)
            .onPointerEvent(PointerEventType.Enter) { hovered = true }
            .onPointerEvent(PointerEventType.Exit) { hovered = false },
    ) {
        // Label row
        Row(Modifier.fillMaxWidth().padding(horizontal = Cj.pad),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // When header is given, title is not drawn.
                header?.invoke() ?: Label(title, CjType.row)
            }
            if (onViewAll != null) CjViewAll(onViewAll)
        }
        // Scroller
        Box(Modifier.fillMaxWidth()) {
            LazyRow(
                state = scroll,
                contentPadding = PaddingValues(start = Cj.pad, top = 16.dp, end = Cj.pad, bottom = bottom),
                horizontalArrangement = Arrangement.spacedBy(Cj.gap),
                modifier = Modifier.dragScroll(scroll, false),
            ) {
                itemsIndexed(items) { i, _ -> item(i, items[i]) }
            }

            // derivedStateOf recomposes only when the flag flips, not on every scroll offset
            // change.
            val canBack by remember { derivedStateOf { scroll.canScrollBackward } }
            val canFwd  by remember { derivedStateOf { scroll.canScrollForward } }

            // The bottom padding of bottom - 16.dp matches the 16.dp top padding, so the arrows
            // center on the items rather than the padded box. With the default 36.dp that is
            // 20.dp. A bottom below 16.dp gives negative padding, which Compose rejects.
            RowArrow("chevron_left",  hovered && canBack, Modifier.align(Alignment.CenterStart)
                .padding(start = 12.dp, bottom = bottom - 16.dp),
                onClick = { scope.launch { scrollRowBack(scroll) } })
            RowArrow("chevron_right", hovered && canFwd, Modifier.align(Alignment.CenterEnd)
                .padding(end = 12.dp, bottom = bottom - 16.dp),
                onClick = { scope.launch { scrollRowForward(scroll) } })
        }
    }
}
