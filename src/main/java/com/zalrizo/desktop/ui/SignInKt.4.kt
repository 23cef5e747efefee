package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.zalrizo.desktop.data.QrCode

// Drawing helpers for the step badges and the QR code cells, and the focus handler of a text field.

private fun DrawScope.drawStepBadge(i: Int) {
    // The icons are laid out on a 24-unit grid; s scales one unit to the badge, so a 48px badge
    // gives s = 2 and a 3.4px stroke.
    val s = size.minDimension / 24f
    val sw = 1.7f * s
    val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val c = Color.White
    // Only 0 and 1 have their own icons; any other index, including negative ones, draws the last
    // icon.
    when (i) {
        0 -> {
            drawPath(stepBadgePath(s, floatArrayOf(4f, 8f, 7f, 8f, 8.5f, 6f, 15.5f, 6f, 17f, 8f, 20f, 8f, 20f, 19f, 4f, 19f), close = true), c, style = stroke)
            drawCircle(c, 3.5f * s, Offset(12f * s, 13f * s), style = stroke)
        }
        1 -> {
            drawRoundRect(c, topLeft = Offset(3f * s, 6f * s), size = Size(18f * s, 12f * s), cornerRadius = CornerRadius(2f * s), style = stroke)
            for (x in listOf(7f, 11f, 15f)) drawCircle(c, 1f * s, Offset(x * s, 10f * s))
            drawLine(c, Offset(7f * s, 14f * s), Offset(17f * s, 14f * s), sw, StrokeCap.Round)
        }
        else -> {
            drawRoundRect(c, topLeft = Offset(3f * s, 4f * s), size = Size(18f * s, 12f * s), cornerRadius = CornerRadius(2f * s), style = stroke)
            drawLine(c, Offset(8f * s, 20f * s), Offset(16f * s, 20f * s), sw, StrokeCap.Round)
            drawPath(stepBadgePath(s, floatArrayOf(9f, 10f, 11f, 12f, 15f, 8f)), c, style = stroke)
        }
    }
}

private fun stepBadgePath(s: Float, p: FloatArray, close: Boolean = false) = Path().apply {
    moveTo(p[0] * s, p[1] * s)
    var i = 2
    // Reads p as x,y pairs after the starting point. An odd-length array makes p[i + 1] throw.
    while (i < p.size) { lineTo(p[i] * s, p[i + 1] * s); i += 2 }
    if (close) close()
}

// ---------- QR rendering ----------

private fun DrawScope.drawQrModules(cell: Int, q: QrCode) {
    // White backdrop, then one black square per dark module, offset by a four-cell quiet zone.
    drawRect(Color.White)
    // A cell of zero or less is raised to 1px so modules still show. With cell 5, module (2,3) is
    // drawn at (30,35).
    val c = cell.toFloat().coerceAtLeast(1f)
    val quiet = 4 * c
    for (y in 0 until q.size) for (x in 0 until q.size) {
        if (q[x, y]) drawRect(Color.Black, Offset(quiet + x * c, quiet + y * c), Size(c, c))
    }
}

// Keeps the field's focused flag in step with its focus state.
private fun onFieldFocusChanged(focused: MutableState<Boolean>, state: FocusState) {
    focused.value = state.isFocused
}
