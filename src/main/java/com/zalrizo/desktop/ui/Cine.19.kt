/*
 * Shows a preview card for the hovered item inside a full-size container and fades and scales it
 * in each time the target changes. The card's size is derived from the target's width. Its
 * position centres on the target's bounds and is then clamped to the container. Pointer events on
 * the card write the shared hoverCardHovered flag and hoverTarget value.
 */
package com.zalrizo.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import kotlin.math.roundToInt

/**
 * Preview card placed over the hovered item, clamped inside the container and kept below
 * the navigation bar.
 */
@Composable
@OptIn(ExperimentalComposeUiApi::class)
fun HoverCardHost(session: Session, target: HoverTarget) {
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Width is 1.2× the target's width, floored at 330dp: a 300dp target gives 360dp, a 200dp
        // target gives 330dp.
        val cardW = maxOf(target.cardW * 1.2f, 330.dp)
        val cardWPx = with(density) { cardW.toPx() }
        // Height estimate is a 16:9 area for the card width plus 150dp below it; at 360dp that is
        // 202.5 + 150 = 352.5dp.
        val cardHPx = with(density) { (cardW * 9f / 16f + 150.dp).toPx() }
        val containerWPx = with(density) { maxWidth.toPx() }
        val containerHPx = with(density) { maxHeight.toPx() }
        val margin = with(density) { 14.dp.toPx() }
        // The upper bound is lifted to at least the lower so coerceIn cannot throw when the card
        // is wider than the container less both margins; for example, it becomes 14dp instead of a
        // negative value.
        val left = (target.bounds.center.x - cardWPx / 2)
            .coerceIn(margin, (containerWPx - cardWPx - margin).coerceAtLeast(margin))
        // Only the 16:9 area, not the whole card, is centred on the target vertically; the top is
        // clamped between Cj.navH and the container bottom less height and margin.
        val top = (target.bounds.center.y - with(density) { (cardW * 9f / 16f).toPx() } / 2)
            .coerceIn(
                with(density) { Cj.navH.toPx() },
                (containerHPx - cardHPx - margin).coerceAtLeast(with(density) { Cj.navH.toPx() })
            )

        // Fade/scale-in progress of the card, restarted for every new target.
        val appear = remember(target) { Animatable(0f) }
        // Keyed on target, so a new target animates again from 0.
        LaunchedEffect(target) {
            appear.animateTo(1f)
        }

        // Tolerance around the hovered item for the pointer-move check.
        val slack = with(density) { 6.dp.toPx() }

        Column(
            modifier = Modifier
                .absoluteOffset { IntOffset(left.roundToInt(), top.roundToInt()) }
                .width(cardW)
                .graphicsLayer {
                    alpha = appear.value
                    // Scale runs from 0.9 to 1.0; at appear 0.5 it is 0.95.
                    val s = 0.9f + 0.1f * appear.value
                    scaleX = s
                    scaleY = s
                    // A top-left origin keeps the card's corner fixed at (left, top) while it
                    // scales.
                    transformOrigin = TransformOrigin(0f, 0f)
                }
                .shadow(22.dp, RoundedCornerShape(10.dp))
                .clip(RoundedCornerShape(10.dp))
                .background(Cj.panel)
                .onPointerEvent(PointerEventType.Enter) { hoverCardHovered = true }
                .onPointerEvent(PointerEventType.Exit) { hoverCardHovered = false }
                .onPointerEvent(PointerEventType.Move) { e ->
                    val p = e.changes.first().position
                    // pointer position in the container's coordinates
                    val inContainer = Offset(p.x + left, p.y + top)
                    // Re-setting hoverTarget while the pointer stays within 6dp of the original
                    // item keeps the card tied to that item.
                    if (target.bounds.inflate(slack).contains(inContainer)) hoverTarget.value = target
                }
        ) {
            HoverBody(session, target, cardW)
        }
    }
}
