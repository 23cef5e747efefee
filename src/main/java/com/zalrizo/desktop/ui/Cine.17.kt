package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Progress

@Composable // continue-watching card: focus motion + resume progress
private fun CjContinue(p: Progress, item: BItem?, series: Boolean, onClick: () -> Unit) {
    CjFocusable(onClick = onClick) { pr ->
        val grow by androidx.compose.animation.core.animateFloatAsState(if (pr.lit) 1.05f else 1f,
            androidx.compose.animation.core.tween(400))
        Column(Modifier.width(Cj.cardW)) {
            Box(modifier = Modifier.scale(grow).shadow(10.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp)).ring(pr.focused, 2.dp, Color.White, RoundedCornerShape(8.dp))) {
                if (item != null) {
                    // Height is cardW × 9/16, a 16:9 frame matching the fallback artwork below.
                    CardArt(item, series, Cj.cardW, Cj.cardW * 9f / 16f)
                } else {
                    Box(Modifier.size(Cj.cardW, Cj.cardW * 9f / 16f)) {
                        Picture(p.image, Cj.cardW, Cj.cardW * 9f / 16f, Modifier.matchParentSize(),
                            contentAlignment = Alignment.TopCenter, contentDescription = p.title)
                    }
                }
                // centered play badge while the card is lit
                if (pr.lit) {
                    Box(modifier = Modifier.align(Alignment.Center).size(48.dp).background(Color.White, CircleShape),
                        contentAlignment = Alignment.Center) { Icon("play_fill", 22.dp, Color.Black) }
                }
                // red-bar resume progress along the card's bottom, over a translucent white track
                Box(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp)
                    .background(Color(0x4DFFFFFF))) {
                    // Duration is floored at 1 so a zero duration cannot divide by zero. The
                    // fraction is clamped so a barely started item still shows a 3% sliver and an
                    // overrun position never exceeds full width. For example, 30 of 120 minutes
                    // fills 0.25.
                    Box(modifier = Modifier.fillMaxWidth((p.pos.toFloat() / p.dur.coerceAtLeast(1L)).coerceIn(0.03f, 1f))
                        .height(3.dp).background(Pal.red))
                }
            }
            Spacer(Modifier.height(9.dp))
            // episodes show the middle " · " segment of the title
            val ep = if (p.kind == "episode") p.title.substringAfter(" · ", "").substringBefore(" · ") else ""
            // Remaining time is floored at one minute, so it never reads zero or negative when the
            // position reaches or passes the duration.
            Label(listOf(ep, trf("%s left", minutes((p.dur - p.pos).coerceAtLeast(60_000L))))
                    .filter { it.isNotBlank() }.joinToString("  ·  "), CjType.small.copy(color = Cj.t60))
        }
    }
}
