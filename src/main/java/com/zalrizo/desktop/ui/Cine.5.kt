/*
 * Draws one resume card for a saved progress entry and calls resume with the session and that
 * entry when clicked. Pressable supplies the press state: hover drives the border colour, edge
 * glow and play badge, and its scale value shrinks or grows the card. Inside the Box, layers paint
 * in declaration order: image, darkening gradient, glow, badge, then the text column.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Progress

@Composable
// Landscape continue-watching card: backdrop, bottom gradient, hover glow,
// progress bar, title, season/episode meta and a play button on hover.
fun CjContinue(session: Session, p: Progress, item: BItem?, series: Boolean) {
    // The press lambda is the only source of hovered and scale, so each hover effect below reads
    // this one state.
    Pressable({ resume(session, p) }) { press ->
        Box(
            Modifier.width(340.dp).height(192.dp).clip(RoundedCornerShape(14.dp))
                .background(Pal.surfaceHi)
                .border(1.5.dp, if (press.hovered) Pal.red.copy(0.65f) else Pal.white.copy(0.07f), RoundedCornerShape(14.dp))
                .scale(press.scale),
        ) {
            // When item is null the poster becomes an empty string via orEmpty and no backdrop is
            // passed; the progress title is always passed.
            BLetterWP(p.title, 0, item?.poster.orEmpty(), item?.backdrop, null, Modifier.fillMaxSize())
            // The gradient stays transparent over the top 45% and darkens to 96% background at the
            // bottom, so the bottom text stays legible over any image; it must follow the image to
            // paint on top of it.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Transparent, 0.45f to Color.Transparent, 1f to Pal.bg.copy(0.96f))))
            // hover glow flame down the left edge
            if (press.hovered) Box(
                Modifier.align(Alignment.CenterStart).width(3.dp).fillMaxHeight()
                    .background(Brush.verticalGradient(listOf(Pal.red.copy(0.6f), Pal.red)))
            )
            // play button faded in on hover
            Box(Modifier.align(Alignment.Center).alpha(if (press.hovered) 1f else 0f), contentAlignment = Alignment.Center) {
                // The badge is still composed when not hovered; alpha 0 only hides it, so hovering
                // does not change the layout.
                PlayBadge(118.dp, solid = true)
            }
            // bottom text layer
            Column(Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(16.dp)) {
                // progress bar
                Box(Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Pal.white.copy(0.18f))) {
                    // The fill width is the fraction p.pct of the track, so 0.4 fills 40% of the
                    // bar.
                    Box(Modifier.fillMaxWidth(p.pct).fillMaxHeight().background(Pal.red))
                }
                Spacer(Modifier.height(11.dp))
                Text(wrapTitle(p.title, lines = 1), fontSize = 17.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.3).sp,
                    fontFamily = jakarta, color = Pal.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                val meta = buildString {
                    // Series cards show season and episode, as in S2 · E5; other cards show the
                    // progress id instead.
                    if (series) append("S${p.season} · E${p.episode}") else append("${p.id}")
                    // The percentage truncates: a pct of 0.374 gives 37.4, and toInt makes it 37%
                    // watched.
                    append(" · ${(p.pct * 100).toInt()}% watched")
                }
                Text(meta, fontSize = 11.5.sp, color = Pal.textDim, fontFamily = jakarta, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
            }
        }
    }
}

/* ───────────────────────── rows */
