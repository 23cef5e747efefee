package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.channelTitle
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Channel card height and shape.
private val CARD_H = 84.dp
private val CARD = RoundedCornerShape(18.dp)

/** A channel card row: logo tile, the name line with favourite star and badge, the now/next guide
 *  (or a path), and the catch-up days pill; a ring marks the playing channel. */
@androidx.compose.ui.ExperimentalComposeUiApi
@Composable
private fun ChannelRow(c: Channel, path: String?, now: Epg?, next: Epg?, t: Long,
                       playing: Boolean, fav: Boolean, highlighted: Boolean, ink: Color,
                       catchupDays: Int?, daysPill: Boolean, badge: String, onFav: () -> Unit,
                       onClick: () -> Unit) {
    Pressable(onClick) { p ->
        val base = when { highlighted -> Pal.white; p.lit -> Color(0xFF191D29); else -> Color(0xFF10131C) }
        Row(Modifier.fillMaxWidth().height(CARD_H).clip(CARD).background(base)
            .ring(playing, 2.dp, if (highlighted) Pal.red else Color(0x8CFF2B2B), CARD)
            .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The frame is 8dp taller than the 56dp logo tile; that top strip gives the live badge
            // room to sit above the tile.
            Box(Modifier.size(76.dp, 64.dp), contentAlignment = Alignment.TopStart) {
                // Dark logo tile aligned to the bottom, so every row's logo sits on the same baseline.
                Box(Modifier.align(Alignment.BottomStart).size(76.dp, 56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (highlighted) Color(0xFF07090F) else Color(0xFF0B0E17))
                    .border(1.dp, Color(0x0FFFFFFF), RoundedCornerShape(12.dp)), contentAlignment = Alignment.TopStart) {
                    Picture(c.logo, 76.dp, 56.dp, Modifier.fillMaxSize().padding(6.dp), ContentScale.Fit)
                }
                if (playing) LiveBadge(Modifier.align(Alignment.TopStart).padding(start = 5.dp), 9.sp)
                if (catchupDays != null) CatchupMark(Modifier.align(Alignment.BottomEnd), 20.dp)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // Name line in the ink colour; the channel number shows beside it when set.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A number of zero or less is treated as unset.
                    if (c.num > 0) { Label("${c.num}", Type.sm.copy(color = ink.copy(alpha = 0.55f), fontWeight = FontWeight.Bold)); Spacer(Modifier.width(8.dp)) }
                    // Weight pushes the star and badge to the end of the line.
                    Label(channelTitle(c.name), Type.md.copy(color = ink.copy(alpha = 0.85f), fontWeight = FontWeight.ExtraBold),
                        Modifier.weight(1f))
                    // The star only shows when it's relevant: the channel is a favourite or the
                    // row is lit; idle and un-favourited, it hides entirely.
                    if (fav || p.lit) {
                        Spacer(Modifier.width(6.dp))
                        // The star has its own press target and lit state (fp), separate from the
                        // row's p.
                        Pressable(onFav) { fp ->
                            if (fav) FavBurst(fp)
                            else Label("★", Type.md.copy(color = ink.copy(alpha = if (fp.lit) 0.92f else 0.45f)))
                        }
                    }
                    // Optional badge pill at the end of the name line.
                    if (badge.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Label(badge, Type.xs.copy(color = ink, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold),
                            Modifier.background(if (highlighted) Color(0x1407090F) else Color(0x1AFFFFFF),
                                RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                }
                // A path replaces the guide lines entirely; now/next only render when path is
                // null.
                if (path != null) { Spacer(Modifier.height(4.dp)); Label(path, Type.xs.copy(color = ink.copy(alpha = 0.6f), fontSize = 12.sp)) }
                else if (now != null) {
                    Spacer(Modifier.height(3.dp)); Label(guideTitle(now.title), Type.md.copy(color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
                    Spacer(Modifier.height(5.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f).height(3.dp).background(if (highlighted) Color(0x2607090F) else Color(0x1FFFFFFF), RoundedCornerShape(2.dp))) {
                            // Fraction of the current show elapsed; for example start 1000, stop
                            // 4600 and t 2800 give 1800 / 3600 = 0.5. The duration is floored at 1
                            // so a zero-length entry cannot divide by zero. The result is clamped
                            // to 0.02..1 so a just-started show still shows a sliver and an
                            // overrun never exceeds full width.
                            Box(Modifier.fillMaxWidth(((t - now.start).toFloat() / (now.stop - now.start).coerceAtLeast(1L)).coerceIn(0.02f, 1f)).height(3.dp).background(Pal.red, RoundedCornerShape(2.dp)))
                        }
                        Spacer(Modifier.width(12.dp)); Label(trf("%s left", guideSpan(now.stop - t)), Type.xs.copy(color = ink.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold))
                    }
                    if (next != null) {
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Guide start is multiplied by 1000 before Times.hm, while t is
                            // compared with start and stop unscaled above, so t must stay in the
                            // same unit as the guide times.
                            Label(tr("Next") + " " + (Times.hm(next.start * 1000)), Type.xs.copy(color = ink.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold))
                            // With fill = false the title takes only the width it needs, up to
                            // what is left after the "Next" time.
                            Label(" · " + guideTitle(next.title), Type.xs.copy(color = ink.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold), Modifier.weight(1f, fill = false))
                        }
                    }
                }
            }
            // Catch-up days pill on the far right; hidden when there is no catch-up (catchupDays null).
            if (daysPill && catchupDays != null) { Spacer(Modifier.width(12.dp)); CatchupDaysPill(catchupDays, highlighted) }
        }
    }
}
