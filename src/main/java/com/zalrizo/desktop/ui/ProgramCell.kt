/*
 * Draws one program block in a channel guide as a rounded cell, filled according to selection,
 * airing-now and press state, with a bold title over a start-time line. The text is shown only if
 * the program's visible span, converted to dp through xOf, is wide enough. clockMs decides whether
 * the title is greyed as ended and whether the reminder bell can show.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg

@Composable
internal fun ProgramCell(
    epg: Epg, visibleStart: Long, visibleEnd: Long,
    scale: Float, windowStart: Long, windowEnd: Long,
    now: Boolean, again: Boolean, picked: Boolean,
    session: Session, channel: Channel, clockMs: Long, press: Press,
) = Column(
    modifier = Modifier
        .fillMaxSize()
        .clip(RoundedCornerShape(10.dp))
        .background(
            when {
                // Order sets priority: picked beats now, now beats press.lit, so a selected airing
                // cell uses the selected fill; only picked gets the white border.
                picked -> Color(0xFF2C2F3A) // selected
                now -> Color(0xFF3A1216)
                press.lit -> Color(0xFF262833) // lit cell
                else -> Color(0xFF1A1C23)
            },
        )
        .border(
            2.dp,
            if (picked) Pal.white else Color.Transparent,
            RoundedCornerShape(10.dp),
        )
        .padding(horizontal = 12.dp),
    verticalArrangement = Arrangement.Center,
) {
    // Works out to scale × (visibleEnd − visibleStart) / (windowEnd − windowStart); for example,
    // scale 1200 over a 3600-unit window with a 900-unit visible span gives 300.
    val widthPx = xOf(scale, windowStart, windowEnd, visibleEnd) - xOf(scale, windowStart, windowEnd, visibleStart)
    // xOf already returns dp, so the float is used as a dp count directly.
    val colDp = Dp(widthPx)
    // Text only when the visible part of the cell is wide enough.
    if (colDp >= 48.dp) {
        // A stop equal to clockMs counts as ended; an ended title stays white only when again is
        // set.
        val ended = epg.stop <= clockMs
        Label(
            guideTitle(epg.title),
            Type.sm.copy(
                color = if (ended && !again) Pal.ink4 else Pal.white,
                fontSize = 14.sp, fontWeight = FontWeight.Bold,
            ),
            lines = 1,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Reminder badge — upcoming programs only.
            if (epg.start > clockMs && session.hasReminder(channel.id, epg.start)) {
                // Needs both a start after clockMs and a reminder stored under this channel id and
                // start.
                Icon("bell", 11.dp, Pal.red)
                Spacer(
                    Modifier.width(5.dp),
                )
            }
            // epg.start is multiplied by 1000 before formatting; again adds the ↺ prefix and the
            // CatchupBlue colour.
            Label(
                (if (again) "↺ " else "") + Times.hm(epg.start * 1000),
                Type.xs.copy(
                    color = if (again) CatchupBlue else Color(0x9EFFFFFF),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                ),
                lines = 1,
            )
        }
    }
}

/** The distance of [t] from the window's left edge, in dp, on a window [scale] dp wide. */
private fun xOf(scale: Float, windowStart: Long, windowEnd: Long, t: Long): Float =
    scale * (t - windowStart).toFloat() / (windowEnd - windowStart)
