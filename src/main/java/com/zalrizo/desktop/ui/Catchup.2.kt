package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.catchupDays
import com.zalrizo.desktop.data.catchupOfDay
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.replayable
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun CatchupPanel(
    session: Session,
    player: Player,
    row: Channel,
    copy: Channel,
    view: CatchupView,
    playing: Boolean,
    modifier: Modifier,
    picture: @Composable (Modifier) -> Unit,
    onWatchLive: () -> Unit,
    onClose: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    // Wall clock in epoch seconds, refreshed every 30 seconds.
    val clock = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    LaunchedEffect(Unit) { while (true) { delay(30_000); clock.longValue = System.currentTimeMillis() / 1000 } }

    // Keep this channel's programme table loaded, requesting it again every minute.
    val cred = session.cred
    LaunchedEffect(copy.id) {
        // Waits 350 ms before the first request, so moving quickly across channels cancels this
        // effect before it asks for anything.
        delay(350)
        // With no credentials the effect ends at once and the table is never requested.
        cred ?: return@LaunchedEffect
        while (true) {
            CatchupTables.want(cred, copy.id)
            delay(60_000)
        }
    }
    // Read so the panel recomposes when the tables change.
    CatchupTables.tick
    val table = CatchupTables.of(copy.id)
    // Loading means no table and no recorded failure; a failed fetch shows the retry state instead
    // of the spinner.
    val loading = table == null && !CatchupTables.failed(copy.id)

    val t = clock.longValue
    val grid = t / 3600
    // Keyed on the hour (grid), not the clock, so the day list is rebuilt at most hourly or when
    // the table or archive length changes, not every 30-second tick.
    val days = remember(copy.id, copy.archiveDays, table, grid) { catchupDays(copy.archiveDays, clock.longValue, table) }
    // Falls back to the first day when view.day is past the end, which happens if the day list
    // shrinks; this assumes days is never empty.
    val day = days.getOrNull(view.day) ?: days.first()
    val progs = remember(table, day) { table?.let { catchupOfDay(it, day) } ?: emptyList() }
    // Read so the panel recomposes when the live guide changes.
    EpgNow.tick
    // The catchup table is preferred for what is on now; the local guide file, then the live
    // guide, are used only when the table is missing or has nothing at that second.
    val liveNow = run {
        val s = clock.longValue
        table?.let { LocalGuide.onAt(it, s) }
            ?: (guideFile(session, row.id) ?: EpgNow.of(row.id))?.let { LocalGuide.onAt(it, s) }
    }
    // The advertised archive length wins; with zero the count of built days is shown.
    val shownDays = if (copy.archiveDays > 0) copy.archiveDays else days.size

    view.rows = progs.size
    view.days = days.size
    // Reads view.row when pressed, not when built, so the handler stays current as the cursor
    // moves without being recreated.
    val enterAct = remember(progs, view) { { progs.getOrNull(view.row)?.let { act(session, row, copy, onWatchLive, clock, it) }; Unit } }
    view.enter = enterAct
    // When the cursor is off the list, place it: on day 0 at the programme airing now or the
    // last replayable one, otherwise at the top.
    LaunchedEffect(copy.id, view.day, table != null) {
        // The table != null key reruns this once the table first arrives, and the row check leaves
        // a cursor already on the list alone. Row -1 from a day tap always lands here.
        if (table != null && view.row !in progs.indices) {
            val n = clock.longValue
            view.row = when {
                view.day > 0 -> 0
                else -> progs.indexOfFirst { it.start <= n && it.stop > n }.takeIf { it >= 0 }
                    ?: progs.indexOfLast { replayable(it, n) }.takeIf { it >= 0 }
                    ?: 0
            }
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            catchupPanelContent(picture, row, liveNow, shownDays, onClose, clock, playing, onWatchLive, copy, table, session, this)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            days.forEachIndexed { i, d ->
                val on = i == view.day
                // Row -1 sends the cursor off the list so the effect above places it for the new
                // day.
                Pressable(onClick = { view.day = i; view.row = -1; view.keys = true }) { press ->
                    dayTile(on, view, i, d, press)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        val header = fmt(day.date, "EEEE d MMMM") + " · " + trf("%s keeps %s, back to %s", channelTitle(row.name), catchupDaysText(shownDays).lowercase(), fmt(days.last().date, "EEEE d"))
        Label(header, style = Type.sm.copy(color = Pal.ink3, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            when {
                table == null && loading -> Spinner(Modifier.align(Alignment.Center), 40.dp)
                table == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Label(tr("Did not load"), style = Type.md.copy(color = Pal.ink2))
                    Spacer(Modifier.height(10.dp))
                    Pill(tr("Try again"), "refresh", onClick = { cred?.let { scope.launch { refreshCatchup(it, copy) } } })
                }
                progs.isEmpty() -> Label(
                    tr("No programmes for this day"),
                    style = Type.md.copy(color = Pal.ink3),
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> ProgrammeList(progs, view, clock.longValue) { act(session, row, copy, onWatchLive, clock, it) }
            }
        }
    }
}
