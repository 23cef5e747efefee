package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Pill-shaped contents of the play button and the split toggle, drawn for the given press state. */
@Composable
private fun CjPlayItem(height: Dp, text: String, p: Press) {
    // RoundedCornerShape(50) is 50 percent of the shorter side, so the ends stay fully round at
    // any height. Padding comes last so the fill and ring cover the padded area too.
    Row(
        Modifier.height(height)
            .background(if (p.hovered) Color.White else Cj.btn, RoundedCornerShape(50))
            .ring(p.focused, 3.dp, Pal.red, RoundedCornerShape(50)).padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("play_fill", 20.dp, Color.Black)
        Spacer(Modifier.width(8.dp)); Label(text, Type.md.copy(color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold))
    }
}
/**
 * Fixed 52 dp height. Unlike the play item, it fills on p.lit rather than p.hovered, and it shows
 * a check when mine is true, a plus otherwise.
 */
@Composable
private fun CjSplitItem(mine: Boolean, p: Press) {
    Box(
        Modifier.height(52.dp)
            .background(if (p.lit) Color(0xFF2A2A2F) else Color.Transparent, RoundedCornerShape(50))
            .ring(p.focused, 2.dp, Color.White, RoundedCornerShape(50)).padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(if (mine) "check" else "plus", 24.dp)
    }
}
