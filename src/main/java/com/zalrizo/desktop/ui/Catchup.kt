package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.catchupMinutes

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

val CatchupBlue = Color(0xFF2AA8FF)

// Most minutes of tail added past a finished programme's end.
const val CATCHUP_TAIL_MIN = 5

/**
 * Zero or negative days falls back to the plain "Catch-up" label, and 1 takes the singular form.
 */
fun catchupDaysText(days: Int): String =
    if (days > 0) (if (days == 1) tr("1 day") else trf("%d days", days)) else tr("Catch-up")

/** Blue replay circle marking a programme that has catch-up. */
@Composable
fun CatchupMark(modifier: Modifier = Modifier, size: Dp = 18.dp) {
    Box(
        modifier = modifier
            .size(size)
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(CatchupBlue)
            .border(1.5.dp, Color(0xFF0B0E17), androidx.compose.foundation.shape.CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon("replay", size * 0.6f, Pal.white) }
}

@Composable
fun CatchupDaysPill(days: Int, dark: Boolean = false) {
    Label(
        catchupDaysText(days),
        Type.xs.copy(color = if (dark) Color(0xFF0A6FB0) else CatchupBlue, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
        Modifier.background(if (dark) Color(0x1F2AA8FF) else Color(0x262AA8FF), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
fun CatchupPill(onClick: () -> Unit) {
    // Replay icon + label.
    Pressable(onClick) { Row(verticalAlignment = Alignment.CenterVertically) { Icon("replay", 12.dp, Pal.white); Spacer(Modifier.width(7.dp)); Label(tr("Catch-up"), Type.xs.copy(color = Pal.white)) } }
}

private fun fmt(d: LocalDate, p: String) = Dates.format(d, p)

/** Build the Play route for a catch-up tap on a programme. `nowSec` (epoch sec) sizes a
 *  tail of up to CATCHUP_TAIL_MIN minutes past the programme's end. */
fun catchupRoute(row: Channel, copy: Channel, e: Epg, nowSec: Long = System.currentTimeMillis() / 1000): Route.Play {
    // The day label uses the system time zone, so the same programme can show a different day on
    // machines in other zones.
    val day = fmt(Instant.ofEpochSecond(e.start).atZone(ZoneId.systemDefault()).toLocalDate(), "EEE d")
    val title = listOf(channelTitle(row.name), guideTitle(e.title).ifBlank { tr("Programme") }, "$day · ${Times.hm(e.start * 1000)}").joinToString(" · ")
    // Tail is whole minutes since the programme ended, clamped to 0..CATCHUP_TAIL_MIN: a future or
    // live end gives 0, and stop 12 minutes ago gives 5, 3 minutes ago gives 3.
    val tail = ((nowSec - e.stop) / 60).coerceIn(0, CATCHUP_TAIL_MIN.toLong()).toInt()
    // The third id field is the same "<streamId>|<start>|<minutes>" form that catchupUrlOf and
    // catchupLengthMs split back apart, so the field order and the '|' separator must stay in step
    // with them.
    return Route.Play("c${copy.id}@${e.start}", "catchup", "${copy.id}|${e.startText}|${catchupMinutes(e.start, e.stop) + tail}", title, row.logo, "ts")
}

/** Decode a catchup Play id ("<streamId>|<start>|<minutes>") to its URL. */
fun catchupUrlOf(c: Cred, id: String, fromMinute: Int = 0): String? {
    // Anything other than exactly three fields is rejected, so a '|' inside any field makes the id
    // undecodable.
    val p = id.split('|'); if (p.size != 3) return null
    // A non-numeric stream id or minute count yields null instead of throwing; the start text is
    // passed through unchecked.
    return c.catchupUrl(p[0].toIntOrNull() ?: return null, p[1], p[2].toIntOrNull() ?: return null, fromMinute)
}

/**
 * A malformed or missing minutes field gives length 0; for example, 35 minutes gives 2,100,000 ms.
 */
fun catchupLengthMs(id: String): Long = (id.split('|').getOrNull(2)?.toLongOrNull() ?: 0L) * 60_000

fun Session.playCatchup(row: Channel, copy: Channel, e: Epg) {
    open(catchupRoute(row, copy, e))
}
