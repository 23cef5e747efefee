/*
 * Draws one studio tile as a fixed 360 by 170 rounded card: a gradient background, up to three
 * overlapping tilted posters pinned to the right edge, and text pinned bottom-left. Only the
 * border and the "Browse" prompt change with the Press state's lit flag.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.BItem

@Composable
/** Studio tile: a gradient in the studio's colors, a fanned deck of up to
 *  three of its posters on the right, and its name, film count and a
 *  "Browse ›" prompt at the bottom-left. */
private fun studioTileContent(colors: List<Color>, items: List<BItem>, name: String, p: Press) {
    // colors must hold at least two entries, since indexes 0 and 1 are read directly; the gradient
    // then fades into a fixed near-black third stop.
    Box(
        Modifier.width(360.dp).height(170.dp).clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(colors[0], colors[1], Color(0xFF0B0E16))))
            .border(if (p.lit) 3.dp else 1.dp, if (p.lit) Pal.white else Color(0x26FFFFFF), RoundedCornerShape(16.dp))
    ) {
        // A deck of posters fanned out on the right: rotated, overlapped stack.
        val fan = items.take(3)
        // Later children draw on top, so order 2, 0, 1 puts poster 1 (rightmost, tilted +9) in
        // front. The filter skips missing posters: two items draw 0 then 1, and an empty list
        // draws none.
        listOf(2, 0, 1).filter { it < fan.size }.forEach { i ->
            val x = listOf(-92, 8, -42)[i]; val tilt = listOf(-9f, 9f, 0f)[i]; val y = if (i == 2) 4 else 16
            Box(
                Modifier.align(Alignment.CenterEnd).offset(x.dp, y.dp).rotate(tilt)
                    .size(76.dp, 114.dp).clip(RoundedCornerShape(8.dp))
                    .border(1.5.dp, Color(0x59FFFFFF), RoundedCornerShape(8.dp))
            ) { Picture(fan[i].image, 76.dp, 114.dp, Modifier.size(76.dp, 114.dp)) }
        }
        // Name + count + "Browse ›" prompt, anchored bottom-left.
        Column(Modifier.align(Alignment.BottomStart).padding(18.dp)) {
            Label(name, Type.xl.copy(fontSize = 26.sp, fontWeight = FontWeight.ExtraBold))
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0x40000000))
                        .padding(horizontal = 9.dp, vertical = 3.dp)
                ) { Label(trf("%,d films", items.size), Type.xs.copy(color = Color.White, fontWeight = FontWeight.Bold)) }
                Spacer(Modifier.width(10.dp))
                // The prompt switches from 80% white to full white while lit.
                Label(tr("Browse") + " ›", Type.xs.copy(
                    color = if (p.lit) Color.White else Color(0xCCFFFFFF), fontWeight = FontWeight.SemiBold
                ))
            }
        }
    }
}
