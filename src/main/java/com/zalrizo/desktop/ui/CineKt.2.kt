package com.zalrizo.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HoverCardHost(session: Session) {
    val t = HoverCard.target
    if (t != null) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            // The pop-up is 16% wider than the card: a 200dp card gives 232dp.
            val popW = with(density) { t.bounds.width.toDp() } * 1.16f
            val popWPx = with(density) { popW.toPx() }
            val popHPx = popWPx * 9f / 16f
            val maxW = constraints.maxWidth.toFloat()
            val maxH = constraints.maxHeight.toFloat()
            // Clamps the pop-up inside the container. coerceAtLeast(0f) keeps the range from
            // inverting: with maxW 1000 and popWPx 1160, coerceIn would throw on 0..-160, but the
            // range becomes 0..0 and x is 0.
            val x = (t.bounds.center.x - popWPx / 2f).coerceIn(0f, (maxW - popWPx).coerceAtLeast(0f))
            val y = (t.bounds.center.y - popHPx / 2f).coerceIn(0f, (maxH - popHPx).coerceAtLeast(0f))
            val slack = with(density) { 12.dp.toPx() }
            // Keyed on t, so a new target replays the fade and scale from 0.
            val appear = remember(t) { Animatable(0f) }
            LaunchedEffect(t) { appear.animateTo(1f, tween(160)) }
            Box(
                Modifier
                    .absoluteOffset { IntOffset(x.toInt(), y.toInt()) }
                    .graphicsLayer {
                        // Scale goes from 0.92 to 1.0 as appear goes from 0 to 1; at 0.5 it is
                        // 0.96.
                        val k = 0.92f + 0.08f * appear.value
                        scaleX = k
                        scaleY = k
                        alpha = appear.value
                    }
                    .onPointerEvent(PointerEventType.Enter) { HoverCard.overPop = true }
                    .onPointerEvent(PointerEventType.Exit) { HoverCard.overPop = false }
                    .onPointerEvent(PointerEventType.Move) { e ->
                        val change = e.changes.firstOrNull()
                        if (change != null) {
                            val at = change.position
                            // change.position is relative to the pop-up, so adding the offset puts
                            // it in the same space as t.bounds.
                            val rx = x + at.x
                            val ry = y + at.y
                            // Pointer moved sideways out of the card's row, beyond the slack: close the pop-up.
                            if (ry in t.bounds.top..t.bounds.bottom &&
                                (rx < t.bounds.left - slack || rx > t.bounds.right + slack)
                            ) {
                                HoverCard.hide()
                            }
                        }
                    }
            ) {
                HoverBody(session, t, popW)
            }
        }
    }
}

@Composable
private fun HoverBody(session: Session, t: HoverTarget, width: Dp) {
    val item = t.item
    // The owner stays the same across recompositions, so PreviewVideo keeps one identity for this
    // body.
    val owner = remember { Any() }
    Pressable { _ ->
        Box(Modifier.size(width, width * 9f / 16f)) {
            CardArt(item, t.series, width, width * 9f / 16f, titleSize = 22)
            PreviewVideo(session, owner, item, t.series, Modifier.matchParentSize(), 1000L)
        }
    }
}
