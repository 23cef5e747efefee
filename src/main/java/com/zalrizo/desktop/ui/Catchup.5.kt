package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.Epg

private val CatchupBlue = Color(0xFF2AA8FF)

// Content of a programme row, drawn with the row's press/hover state.
@Composable
private fun programmeRowContent(rowHover: Press, onHover: () -> Unit, chosen: Boolean, later: Boolean, canPlay: Boolean, now: Boolean, ringed: Boolean, e: Epg, minutes: Long) {
    // Keyed on the hover flag, so onHover fires once each time the pointer enters, not on every
    // recomposition while it stays.
    LaunchedEffect(rowHover.hovered) {
        if (rowHover.hovered) onHover()
    }
    // A programme that has not started yet never expands, even when chosen or hovered; expansion
    // needs either selection or hover.
    val open = (chosen || rowHover.hovered) && !later
    Row(
        Modifier.fillMaxWidth()
            .alpha(if (!canPlay && !now || later) 0.45f else 1f)
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (open) Color(0xFF1B2433) else when {
                    // Collapsed rows still react to press/hover through lit, while expanded rows
                    // keep one fixed background.
                    rowHover.lit -> Color(0xFF1C1F29)
                    else -> Color(0xFF14161D)
                }
            )
            .border(
                2.dp,
                if (ringed || (open && rowHover.hovered)) Pal.white else Color.Transparent,
                RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 18.dp, vertical = if (open) 12.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // EPG start is in seconds; Times.hm is given milliseconds, so 1700000000 becomes
        // 1700000000000.
        Label(
            Times.hm(e.start * 1000),
            Type.md.copy(color = Pal.ink2, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            Modifier.width(92.dp)
        )
        if (open) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Label(guideTitle(e.title), Type.lg.copy(fontSize = 18.sp, fontWeight = FontWeight.ExtraBold))
                if (e.desc.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Label(e.desc, Type.sm.copy(color = Pal.ink3, fontSize = 14.sp), maxLines = 3)
                }
            }
            Spacer(Modifier.width(14.dp))
            // The play pill appears for a live programme even when canPlay is false, and then
            // reads "Watch live" instead of "Play".
            if (canPlay || now) {
                Row(
                    Modifier.background(Pal.white, RoundedCornerShape(50))
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon("play_fill", 15.dp, Pal.bg)
                    Spacer(Modifier.width(8.dp))
                    Label(
                        tr(if (now) "Watch live" else "Play"),
                        Type.md.copy(color = Pal.bg, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    )
                }
            }
        } else {
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Label(guideTitle(e.title), Type.md.copy(fontSize = 16.sp, fontWeight = FontWeight.ExtraBold), Modifier.weight(1f))
                // Newlines are flattened so the description stays on the single collapsed line;
                // both title and description take weight 1f and share the remaining width evenly.
                if (e.desc.isNotBlank()) Label(
                    " \u00b7 " + e.desc.replace('\n', ' '),
                    Type.sm.copy(color = Pal.ink3, fontSize = 14.sp),
                    Modifier.weight(1f)
                )
            }
            Spacer(Modifier.width(14.dp))
            Label(
                trf("%d min", minutes),
                Type.sm.copy(color = Pal.ink3, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            )
            Spacer(Modifier.width(14.dp))
            // Fixed 52dp slot keeps the duration column aligned across rows whether it holds the
            // live badge, a play button or nothing.
            Box(Modifier.width(52.dp), contentAlignment = Alignment.Center) {
                // Live takes precedence over catch-up, so a current programme shows the badge
                // rather than a play circle.
                if (now) {
                    LiveBadge()
                } else if (canPlay) {
                    Box(
                        Modifier.size(36.dp).clip(CircleShape)
                            .background(if (rowHover.lit) CatchupBlue else CatchupBlue.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center,
                    ) { Icon("play_fill", 14.dp, if (rowHover.lit) Pal.white else CatchupBlue) }
                }
            }
        }
    }
}
