/*
 * Draws a rounded-square avatar with a diagonal gradient background, a white face on a Canvas, an
 * optional white ring and an optional KIDS badge. Avatar wraps the index into 0..4 with mod, and
 * uses the same wrapped value to pick both the colour pair and the face, so the two always match.
 * face lays its shapes out on a 100-unit grid scaled by U. Its helpers star, pt and curve all take
 * grid coordinates and multiply them by U themselves.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Gradient start/end colours, one pair per face.
private val FACE_COLORS = listOf(
    Color(0xFFFF4545) to Color(0xFFB3121B),
    Color(0xFFF05CA8) to Color(0xFF9D174D),
    Color(0xFF4F8EF7) to Color(0xFF1E3A8A),
    Color(0xFFFFC042) to Color(0xFFD97706),
    Color(0xFF22C993) to Color(0xFF047857),
)

/** Round avatar; [index] picks one of five gradient faces. */
@Composable
fun Avatar(index: Int, size: Dp, ring: Boolean = false, kids: Boolean = false) {
    // mod, unlike %, never goes negative, so -1 picks the last pair (index 4) and 7 picks pair 2.
    val (a, b) = FACE_COLORS[index.mod(FACE_COLORS.size)]
    // The corner radius is 17% of the side, so a 60dp avatar gets 10.2dp corners.
    val shape = RoundedCornerShape(size * 0.17f)
    Box(modifier = Modifier.size(size)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .border(if (ring) 4.dp else 0.dp, if (ring) Pal.white else Color.Transparent, shape)
                .padding(if (ring) 4.dp else 0.dp)
                .background(Brush.linearGradient(listOf(a, b)), shape)
        ) {
            Canvas(Modifier.fillMaxSize()) { face(this, index.mod(FACE_COLORS.size)) }
        }
        if (kids) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = 7.dp)
                    .background(Pal.white, RoundedCornerShape(50))
                    .padding(horizontal = 7.dp, vertical = 1.dp),
            ) {
                Label("KIDS", style = Type.xs.copy(
                    color = Pal.bg,
                    fontSize = (size.value / 13f).coerceIn(7f, 11f).sp,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                ))
            }
        }
    }
}

private fun face(d: DrawScope, i: Int) = with(d) {
    // U is one hundredth of the shorter side, so faces stay square and centred in the grid even
    // when the canvas is not square.
    val U = minOf(size.width, size.height) / 100f
    val white = Color.White
    val line = Stroke(width = 7 * U, cap = StrokeCap.Round)
    when (i) {
        0 -> { // two eyes + smile
            drawCircle(white, 6 * U, pt(35f, 42f, U))
            drawCircle(white, 6 * U, pt(65f, 42f, U))
            curve(white, line, U, 30f, 62f, 50f, 80f, 70f, 62f)
        }
        1 -> { // arched eyes + open mouth
            curve(white, line, U, 27f, 46f, 35f, 36f, 43f, 46f)
            curve(white, line, U, 57f, 46f, 65f, 36f, 73f, 46f)
            // With fill set, the curve is closed along its chord, which draws a solid open mouth
            // instead of a stroked smile.
            curve(white, line, U, 28f, 60f, 50f, 84f, 72f, 60f, fill = true)
        }
        2 -> { // dark sunglasses
            val p = Color(0xFF07090F)
            drawRoundRect(
                p, pt(20f, 34f, U), androidx.compose.ui.geometry.Size(26 * U, 16 * U),
                androidx.compose.ui.geometry.CornerRadius(6 * U)
            )
            drawRoundRect(
                p, pt(54f, 34f, U), androidx.compose.ui.geometry.Size(26 * U, 16 * U),
                androidx.compose.ui.geometry.CornerRadius(6 * U)
            )
            // This bridge spans the gap between the two lenses, from x 46 to x 54.
            drawLine(p, pt(46f, 40f, U), pt(54f, 40f, U), strokeWidth = 5 * U)
            curve(white, line, U, 36f, 66f, 50f, 74f, 64f, 64f)
        }
        3 -> { // star eyes
            star(35f, 44f, U)
            star(65f, 44f, U)
            curve(white, line, U, 30f, 63f, 50f, 81f, 70f, 63f)
        }
        else -> { // wink + smile
            drawCircle(white, 6 * U, pt(35f, 42f, U))
            drawLine(white, pt(57f, 43f, U), pt(73f, 43f, U), strokeWidth = 7 * U, cap = StrokeCap.Round)
            curve(white, line, U, 32f, 63f, 50f, 77f, 68f, 63f)
        }
    }
}

private fun DrawScope.star(cx: Float, cy: Float, U: Float) {
    val path = Path()
    for (k in 0 until 10) {
        // The ten vertices alternate between an outer radius of 11 and an inner radius of 4.6 grid
        // units. They are 36° apart, and the first one points straight up at -90°.
        val r = if (k % 2 == 0) 11f else 4.6f
        val ang = Math.toRadians((-90.0 + k * 36.0))
        // The point is computed in grid units first and only then scaled by U, matching pt.
        val x = ((cx + r * kotlin.math.cos(ang)).toFloat()) * U
        val y = ((cy + r * kotlin.math.sin(ang)).toFloat()) * U
        if (k == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, Color.White)
}

private fun DrawScope.pt(x: Float, y: Float, U: Float) =
    androidx.compose.ui.geometry.Offset(x * U, y * U)

private fun DrawScope.curve(
    white: Color, line: Stroke, U: Float, x0: Float, y0: Float, cx: Float, cy: Float, x1: Float,
    y1: Float, fill: Boolean = false
) {
    val p = Path().apply {
        moveTo(x0 * U, y0 * U)
        quadraticTo(cx * U, cy * U, x1 * U, y1 * U)
        if (fill) close()
    }
    // A filled path is drawn without the stroke, so it has no rounded caps around its edge.
    if (fill) drawPath(p, white) else drawPath(p, white, style = line)
}
