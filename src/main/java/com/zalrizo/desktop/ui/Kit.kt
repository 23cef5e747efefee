package com.zalrizo.desktop.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Icons that point or flow (back arrow, chevrons) — mirrored in RTL, Material-style. */
private val MIRRORED_ICONS = setOf("arrow_back", "arrow_right", "chevron_left", "chevron_right", "next")

/** Translated text in the text's own direction, ellipsized after [lines] lines. */
@Composable
fun Label(text: String, style: TextStyle = Type.sm, modifier: Modifier = Modifier, lines: Int = 1) {
    // Direction is taken from the translated text, not the key, so a translation in another script
    // lays out in its own direction.
    val t = tr(text)
    Text(
        t, modifier,
        overflow = TextOverflow.Ellipsis, softWrap = lines > 1, maxLines = lines,
        style = style.withDirectionOf(t),
    )
}

/** Vector icon (drawable XML served through the resource reader) with a tint. Pass-through for
 * content glyphs; directional icons mirror themselves in RTL layouts. Example usage:
 * `Icon("play" or "arrow_back", size = 20.dp, tint = Pal.white)`. */
@Composable
fun Icon(name: String, size: Dp = 18.dp, tint: Color = Pal.white, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource("icons/$name.xml"),
        contentDescription = null,
        modifier = modifier.size(size).mirroredInRtl(name in MIRRORED_ICONS),
        colorFilter = ColorFilter.tint(tint),
    )
}

/**
 * Pointer + keyboard (Enter / numpad Enter / Space) accessibility for any clickable element.
 * [content] receives a `Press` so it can theme itself from the hover/focus state.
 *
 * Focus is on by default; [focusable] = false keeps the element out of the focus order.
 * Disabled pressables stay non-focusable even when [focusable] is true.
 *
 * The ok key clicks on KeyUp, only after a matching KeyDown was seen.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Pressable(
    onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, focusable: Boolean = true,
    onDoubleClick: (() -> Unit)? = null, content: @Composable (Press) -> Unit,
) {
    // One interaction source is shared by hover, focus and click so the hovered and focused states
    // read below reflect all of them.
    val src = remember { MutableInteractionSource() }      // no ripple — explicit themed states
    val hovered by src.collectIsHoveredAsState()
    val focused by src.collectIsFocusedAsState()
    // A plain array is used so the flag survives recomposition without triggering one. Requiring
    // the KeyDown stops a KeyUp whose press began elsewhere, such as Enter pressed on another
    // element before focus moved here, from clicking.
    val keyHeld = remember { booleanArrayOf(false) }        // set on ok KeyDown; KeyUp only clicks after it
    Box(
        modifier.pointerHoverIcon(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .hoverable(src, enabled)
            .focusable(enabled && focusable, src)
            // ok key (Enter / numpad Enter / Space) clicks on release
            .onKeyEvent {
                val isOk = it.key == Key.Enter || it.key == Key.NumPadEnter || it.key == Key.Spacebar
                // Non-ok keys and disabled state return false so the event keeps propagating to
                // parents and focus navigation.
                if (!enabled || !isOk) return@onKeyEvent false
                if (it.type == KeyEventType.KeyDown) keyHeld[0] = true
                else if (it.type == KeyEventType.KeyUp && keyHeld[0]) { keyHeld[0] = false; onClick() }
                // Both KeyDown and KeyUp of an ok key are consumed, so the default key handling
                // does not fire a second click.
                true
            }
            .then(if (onDoubleClick == null)
                Modifier.clickable(src, indication = null, enabled = enabled, onClick = onClick)
            else
                Modifier.combinedClickable(src, indication = null, enabled = enabled, onClick = onClick, onDoubleClick = onDoubleClick)),
        contentAlignment = Alignment.Center
    ) { content(Press(src, hovered, focused)) }
}

/** Pill chip control. */
@Composable fun Pill(
    text: String, icon: String? = null, modifier: Modifier = Modifier, primary: Boolean = false,
    selected: Boolean = false, onClick: () -> Unit
) = Pressable(onClick, modifier) { p ->
    val active = p.lit || selected
    // Lit or selected overrides primary, so a primary chip turns white on hover or focus.
    val bg = if (active) Pal.white else if (primary) Pal.red else Color(0x1FFFFFFF)
    val fg = if (active) Pal.bg else Pal.white
    Row(
        Modifier.background(bg, RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon takes the foreground colour so it inverts together with the label when the chip
        // is lit or selected.
        if (icon != null) { Icon(icon, 16.dp, fg); Spacer(Modifier.width(8.dp)) }
        Label(text, Type.md.copy(color = fg))
    }
}

/** Circular icon button. Filled white when lit. */
@Composable fun RoundIcon(icon: String, modifier: Modifier = Modifier, size: Dp = 42.dp, tip: String = "", onClick: () -> Unit) =
    Pressable(onClick, modifier.semantics { contentDescription = tr(tip) }) { p ->
        Box(
            Modifier.size(size).background(if (p.lit) Pal.white else Pal.surface, RoundedCornerShape(50))
                .border(1.dp, if (p.lit) Pal.white else Pal.line2, RoundedCornerShape(50)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, size * 0.45f, if (p.lit) Pal.bg else Pal.white) }
    }

/** Small tag badge. */
@Composable fun Tag(text: String, red: Boolean = false) = Label(
    text, Type.xs.copy(color = Pal.white, fontWeight = FontWeight.ExtraBold),
    Modifier.background(if (red) Pal.red else Color(0x2EFFFFFF), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp)
)

/** "H:MM:SS" / "M:SS" for the player clock. */
fun hhmm(ms: Long): String {
    // Negative positions clamp to 0:00. The hour is not capped, so 90000000 ms gives "25:00:00";
    // 61000 ms gives "1:01".
    val s = (ms / 1000).coerceAtLeast(0); val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

@Composable fun Spinner(modifier: Modifier = Modifier, size: Dp = 56.dp) {
    val tr = rememberInfiniteTransition("ring")
    val t by tr.animateFloat(0f, 1f, animationSpec = infiniteRepeatable(tween(1400, easing = LinearEasing), RepeatMode.Restart), label = "t")
    Canvas(modifier.size(size)) {
        val w = this.size.minDimension
        // The stroke is centred on the path, so insetting by half its width keeps the ring inside
        // the canvas; a 56dp spinner gets a stroke of about 4.8dp.
        val stroke = w * 0.085f; val pad = stroke / 2f
        val dim = Size(w - stroke, w - stroke)
        drawArc(Color(0x14FFFFFF), 0f, 360f, false, Offset(pad, pad), dim, style = Stroke(stroke))
        // Grow-then-retract arc orbiting the ring; round caps keep the ends soft.
        val (a, b) = ringArc(t)
        // The start angle rotates a full turn per cycle on top of the tail offset; -90° puts t=0
        // at twelve o'clock. The 2° floor keeps a dot visible when the sweep nears zero.
        drawArc(Pal.red, -90f + t * 360f + a, (b - a).coerceAtLeast(2f), false, Offset(pad, pad), dim,
            style = Stroke(stroke, cap = StrokeCap.Round))
    }
}

/** (tail°, head°) for the grow-then-retract spinner arc, t ∈ 0..1. Pure + testable. */
internal fun ringArc(t: Float): Pair<Float, Float> {
    /** Symmetric ease-in-out so the grow and the retract are mirror-smooth around the midpoint. */
    fun ease(x: Float): Float =
        if (x < 0.5f) 4f * x * x * x else { val y = -2f * x + 2f; 1f - y * y * y / 2f }
    // First half grows the head from 3° to 357° while the tail moves 0→100°; second half holds the
    // head at 357° and drags the tail 100→355°, so the sweep shrinks back to 2°. At t=0.25,
    // ease(0.5)=0.5 gives tail 50°, head 180°.
    return if (t < 0.5f) {
        val p = ease(t / 0.5f); 100f * p to (3f + 354f * p)
    } else {
        // Tail ends at 355° so the sweep at t=1 is 2°, matching the 2° floor used when drawing and
        // avoiding a visible jump when the animation restarts.
        val p = ease((t - 0.5f) / 0.5f); (100f + 255f * p) to 357f
    }
}
