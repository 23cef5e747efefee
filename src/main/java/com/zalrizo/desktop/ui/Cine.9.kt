package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import kotlinx.coroutines.delay

@Composable
internal fun HoverCardHost(session: Session) {
    // With no target, nothing is composed and no hide timer runs.
    val target = HoverCard.target ?: return

    // Defer hide briefly so that moving from the source tile to the popover (or back) doesn't
    // briefly drop hover to zero.
    LaunchedEffect(target, HoverCard.overCard, HoverCard.overPop) {
        if (HoverCard.overCard != target.item && !HoverCard.overPop) {
            // Any key change cancels this coroutine, so returning to the tile or popover within 80
            // ms keeps the card shown.
            delay(80)
            HoverCard.hide()
        }
    }

    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize(), AbsoluteAlignment.TopLeft) {
        val cardWidth = HoverCard.width()
        val cardHeight = HoverCard.height()
        val screenW = with(density) { maxWidth.toPx() }
        val screenH = with(density) { maxHeight.toPx() }
        val gap = with(density) { 14.dp.toPx() }
        val margin = with(density) { 18.dp.toPx() }

        // Prefer placing the card below the source if it fits, otherwise above; clamp to screen.
        val below = target.top + target.height + gap
        val y = if (below + cardHeight <= screenH - margin) {
            below
        } else {
            (target.top - gap - cardHeight).coerceAtLeast(margin)
        }

        // Align to the source's left edge when the card fits to its right, to its right edge when
        // it fits to its left; otherwise centre it on the source, clamped to the content area.
        val centred = target.cx - cardWidth / 2f
        val sourceLeft = target.left
        val sourceRight = target.left + target.width
        // Floored at margin so coerceIn never gets a minimum above its maximum, which throws when
        // the card is wider than the screen less both margins. For example, a 1000px screen and a
        // 300px card give a maxX of 682.
        val maxX = (screenW - margin - cardWidth).coerceAtLeast(margin)
        val x = when {
            sourceRight + cardWidth <= screenW - margin -> sourceLeft
            sourceLeft - cardWidth >= margin -> (sourceRight - cardWidth)
            else -> centred.coerceIn(margin, maxX)
        }.toInt()

        HoverCardPopover(
            item = target.item,
            session = session,
            offsetX = x,
            offsetY = y.toInt(),
            cardWidth = cardWidth.toInt(),
            cardHeight = cardHeight.toInt(),
        )
    }
}
