package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.StartOvers
import com.zalrizo.desktop.data.channelTitle
import kotlin.ranges.coerceIn

/** Catch-up brand blue. */
private val CatchupBlue = Color(0xFF2AA8FF)

/**
 * Body of the catch-up panel: the picture in a 16:9 box on the left, and on the right the catch-up
 * header, the channel, what airs live now and the watch / start-over buttons.
 */
@Composable
private fun BoxWithConstraintsScope.CatchupPanelContent(
    picture: @Composable (Modifier) -> Unit,
    row: Channel,
    liveNow: Epg?,
    shownDays: Int,
    onClose: (() -> Unit)?,
    clock: MutableLongState,
    playing: Boolean,
    onWatchLive: () -> Unit,
    copy: Channel,
    table: List<Epg>,
    session: Session,
) {
    // The picture takes 42% of the panel width, held between 260 and 520 dp; an 800 dp panel gives
    // 336 dp wide and 189 dp tall.
    val picW = (maxWidth * 0.42f).coerceIn(260.dp, 520.dp)
    // The row height equals the picture's 16:9 height, so the text column on the right never grows
    // taller than the picture.
    Row(Modifier.fillMaxWidth().height(picW * 9 / 16), verticalAlignment = Alignment.Top) {
        picture(Modifier.width(picW).height(picW * 9 / 16))
        Spacer(Modifier.width(22.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CatchupMark(size = 18.dp)
                Spacer(Modifier.width(8.dp))
                Label(
                    "${tr("Catch-up")} · ${catchupDaysText(shownDays)}".uppercase(),
                    Type.xs.copy(color = CatchupBlue, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp),
                    Modifier.weight(1f),
                )
                if (onClose != null) Pill(tr("Guide"), "guide", onClick = onClose)
            }
            Spacer(Modifier.height(8.dp))
            Label(
                "${row.num.takeIf { it > 0 }?.let { "$it " }.orEmpty()}${channelTitle(row.name)}",
                Type.xl.copy(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold),
                maxLines = 2,
            )
            Spacer(Modifier.height(6.dp))
            // Without a current programme the live line is left out, so the buttons move up.
            if (liveNow != null) {
                Label(
                    "${trf("Live now: %s", guideTitle(liveNow.title))} · ${trf("%s left", guideSpan(liveNow.stop - clock.longValue))}",
                    Type.md.copy(color = Pal.ink2, fontSize = 15.sp),
                    maxLines = 2,
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                if (playing) {
                    Pill(tr("Full screen"), "picture", focusable = true, onClick = onWatchLive)
                } else {
                    Pill(tr("Watch live"), "play_fill", focusable = true, onClick = onWatchLive)
                }
                // Recomputed when the channel, the table or the clock's 30-step bucket changes.
                val now = clock.longValue
                // Integer division buckets the clock: values 0 to 29 share bucket 0, and 30 starts
                // bucket 1.
                val nowMinute = now / 30
                // The remember keys use copy.id while the body reads row.id and session, so a
                // change to row alone keeps the old result until copy, table or the 30-step bucket
                // changes; over is null when StartOvers.of finds nothing, which hides the button.
                val over = remember(copy.id, table, nowMinute) {
                    // A guide file for the channel is tried first, and the EpgNow lookup is used
                    // only when it returns null.
                    val whole = guideFile(session, row.id) ?: EpgNow.of(row.id)
                    StartOvers.of(table, whole?.let { LocalGuide.onAt(it, now) }, now)
                }
                if (over != null) {
                    // The start-over key and the windowed flag are set before session.open, so the
                    // opened route can read them.
                    Pill(tr("Watch from the start"), "restart", onClick = {
                        val start = startOverRoute(row, copy, over)
                        StartOverNow.key = start.key
                        StartOverNow.full = false
                        session.open(start)
                    })
                }
            }
        }
    }
}
