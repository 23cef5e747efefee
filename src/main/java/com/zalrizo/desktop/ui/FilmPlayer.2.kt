package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.play.Player

// Draws the next-episode card: the countdown line, the title, the progress bar and the
// play and credits buttons.
@Composable
private fun NextCard(
    next: Route.Play,
    cardFrom: Long,
    total: Long,
    player: Player,
    modifier: Modifier,
    onPlay: () -> Unit,
    onCredits: () -> Unit,
) {
    // Time left on the countdown; the whole span when no start position is known.
    val left =
        if (cardFrom >= 0)
            (cardFrom + total - player.position).coerceAtLeast(0)
        else total

    Column(
        modifier
            .width(320.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xF511141D)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Pressing the art area calls onPlay, the same as the Play now pill. Its gradient only
        // depends on whether a poster is set.
        Pressable(
            onPlay,
            content = { press ->
                Box(
                    Modifier.fillMaxWidth().height(180.dp)
                        .background(
                            if (next.poster != null)
                                Brush.linearGradient(listOf(Color(0x33, 0x36, 0x40), Color(0x10, 0x11, 0x14)))
                            else
                                Brush.linearGradient(listOf(Color(0x73, 0x3A, 0x45), Color(0x20, 0x1E, 0x2A))))
                        .pressSpecs(press, glow = Color(0xFF, 0x00, 0x31)),
                ) {}
            },
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Whole seconds, truncated, so 4999 ms left shows 4 s.
            Label(trf("NEXT EPISODE · %d s", left / 1000), Type.xs.copy(color = Pal.redSoft, fontWeight = FontWeight.ExtraBold))
            // Keeps only the part after the first " · ", so "S1 · Pilot" shows "Pilot"; a title
            // without the separator is shown whole.
            Label(next.title.substringAfter(" · "), Type.lg)
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().height(4.dp)
                    .background(Color(0x33FFFFFF), RoundedCornerShape(2.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // Filled share of the bar grows as the countdown runs: with total 10000 and left
                // 4000 it is 0.6. It stays empty when no start position is known, since left then
                // equals total.
                Box(
                    Modifier.fillMaxWidth((1f - left.toFloat() / total).coerceIn(0f, 1f))
                        .height(4.dp)
                        .background(Pal.red, RoundedCornerShape(2.dp)),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Pill("Play now", onClick = onPlay, primary = true)
                Pill("Watch credits", onClick = onCredits)
            }
        }
    }
}
