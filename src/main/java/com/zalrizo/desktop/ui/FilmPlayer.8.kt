package com.zalrizo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.play.Player

// Timeline helpers: the pointer handlers, the drawing of the progress bar,
// and the composable content that places the time label.

private fun updateHover(hoverState: MutableFloatState, scope: AwaitPointerEventScope, event: PointerEvent) {
    val x = event.changes.first().position.x
    // Pointer x as a fraction of the bar width, clamped so positions past either end map to 0 or
    // 1. For example, x=150 on a width of 300 gives 0.5.
    hoverState.floatValue = (x / scope.size.width).coerceIn(0f, 1f)
}

private fun clearHover(hoverState: MutableFloatState, scope: AwaitPointerEventScope, event: PointerEvent) {
    // -1 marks "no hover"; every reader checks for a value of 0 or more, so any negative value
    // hides the label and shrinks the bar.
    hoverState.floatValue = -1f
}

private fun drawTimelineCanvas(f: Float, hoverState: MutableFloatState, dragState: MutableFloatState, drawScope: DrawScope) {
    val cy = drawScope.size.height / 2
    // The track thickens from 6 to 8 and the knob grows from 8 to 11 while hovering or dragging.
    val h = if (hoverState.floatValue >= 0f || dragState.floatValue >= 0f) 8f else 6f
    drawScope.drawRoundRect(color = Color(0x4DFFFFFF), topLeft = Offset(0f, cy - h / 2), size = Size(drawScope.size.width, h), cornerRadius = CornerRadius(h / 2))
    drawScope.drawRoundRect(color = Pal.red, topLeft = Offset(0f, cy - h / 2), size = Size(drawScope.size.width * f, h), cornerRadius = CornerRadius(h / 2))
    val r = if (dragState.floatValue >= 0f || hoverState.floatValue >= 0f) 11f else 8f
    drawScope.drawCircle(color = Pal.red, radius = r, center = Offset(drawScope.size.width * f, cy))
}

@Composable
private fun TimelineContent(dur: Long, player: Player, dragState: MutableFloatState, hoverState: MutableFloatState, boxScope: BoxWithConstraintsScope) {
    // A drag in progress overrides the playback position. When dur is not positive the fraction is
    // 0, which avoids dividing by zero.
    val f = when {
        dragState.floatValue >= 0f -> dragState.floatValue
        dur > 0 -> (player.position.toFloat() / dur).coerceIn(0f, 1f)
        else -> 0f
    }
    // The draw lambda is rebuilt only when f changes.
    Canvas(modifier = Modifier.fillMaxSize(), onDraw = remember(f) { { drawTimelineCanvas(f, hoverState, dragState, this) } })
    // During a drag the label follows the drag rather than the hover.
    val pf = if (dragState.floatValue >= 0f) dragState.floatValue else hoverState.floatValue
    if (pf >= 0f && dur > 0) {
        val label = hhmm((pf * dur).toLong())
        // Centers a label taken as 60dp wide on the pointer and clamps it inside the box. For
        // example, with maxWidth 400dp and pf 0.5 the offset is 170dp. It sits 30dp above the bar.
        Label(label, Type.sm.copy(color = Pal.white), modifier = Modifier.offset(x = (boxScope.maxWidth * pf - 30.dp).coerceIn(0.dp, boxScope.maxWidth - 60.dp), y = (-30).dp).background(Color(0xE6000000), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
    }
}
