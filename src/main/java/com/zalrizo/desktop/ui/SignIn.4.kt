package com.zalrizo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.data.QrCode

@Composable
private fun StepBadge(
    i: Int,
    box: Dp,
    icon: Dp,
    radius: Dp,
) {
    Box(
        Modifier
            .size(box)
            .background(Color(0x0FFFFFFF), RoundedCornerShape(radius))
            .border(1.dp, Color(0xFF2A3044), RoundedCornerShape(radius)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(icon)) {
            // Icon drawn on a 24x24 grid scaled to the canvas
            val s = size.minDimension / 24f

            // Maps 24x24 grid coordinates to canvas pixels.
            fun s(
                x: Float,
                y: Float,
            ) = Offset(x * s, y * s)
            // Bars stand on baseline y=19 and rise h grid units.
            fun bar(
                x: Float,
                w: Float,
                h: Float,
            ) = drawLine(C_BG, s(x, 19f - h), s(x, 19f), 3.2f, cap = StrokeCap.Round)
            // Badge 0 draws a figure, and any other index draws bars.
            if (i == 0) {
                val r = 4.2f * s
                drawCircle(C_BG, r, s(12f, 12f), style = Stroke(2.4f, cap = StrokeCap.Round))
                drawCircle(C_BG, r * 0.8f, s(12f, 10.2f))
                val arc = Path().apply { moveTo(5.5f * s, 17f * s); arcTo(Rect(5.5f * s, 13f * s, 18.5f * s, 24f * s), 180f, -180f, false); close() }
                drawPath(arc, C_BG)
            } else {
                bar(9.2f, 3.4f, 8f)
                bar(14.6f, 3.4f, 12.5f)
            }
        }
    }
}

@Composable
fun QrImage(
    text: String,
    cell: Int,
    modifier: Modifier,
) {
    // Encoding reruns only when text changes, not on every recomposition.
    val q = remember(text) { QrCode.encode(text) }
    Canvas(modifier) {
        // A three-cell light border surrounds the modules on every side.
        val pad = cell * 3
        val total = q.size * cell + pad * 2
        // Drawing inside uses cell units and is scaled by the width alone. For example, 21 modules
        // at cell 4 give pad 12 and total 108, so a 216-wide canvas scales by 2.
        scale(size.width / total, pivot = Offset.Zero) {
            // The white fill comes first so the border and light modules show, and only dark
            // modules are painted over it.
            drawRect(Color.White, Offset.Zero, Size(total.toFloat(), total.toFloat()))
            for (y in 0 until q.size) {
                for (x in 0 until q.size) {
                    if (q[x, y]) drawRect(Color.Black, topLeft = Offset((pad + x * cell).toFloat(), (pad + y * cell).toFloat()), size = Size(cell.toFloat(), cell.toFloat()))
                }
            }
        }
    }
}
