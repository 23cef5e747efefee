/*
 * Shows a channel's catch-up panel, with the picture, what airs now, a row of day tabs and the
 * day's programmes, and builds Play routes that replay a past programme. A replay id packs
 * "<streamId>|<start>|<minutes>", which catchupRoute writes and which catchupUrlOf and
 * catchupLengthMs split again. CatchupPanel keeps a 30-second wall clock and asks CatchupTables
 * for the channel's table every minute. From that table it derives the day tabs and the chosen
 * day's programmes, and it writes the row count, day count and an enter action back into the
 * CatchupView it was given. List taps and the enter action both go through catchupPanelAct, which
 * replays a replayable programme or calls onWatchLive for one airing now.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.CatchupDay
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.StartOvers
import com.zalrizo.desktop.data.catchupDays
import com.zalrizo.desktop.data.catchupMinutes
import com.zalrizo.desktop.data.catchupOfDay
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.replayable
import com.zalrizo.desktop.play.Player
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.ranges.coerceIn
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Accent shared by the replay mark, the day pills, the panel header, the selected day tab's ring
 * and the row play circles.
 */
val CatchupBlue = Color(0xFF2AA8FF)

// Most minutes of tail added past a finished programme's end.
const val CATCHUP_TAIL_MIN = 5

/**
 * Any count of zero or less falls back to the plain "Catch-up" label, and 1 takes the singular
 * form. For example, 7 formats "%d days" with 7.
 */
fun catchupDaysText(days: Int): String =
    if (days > 0) (if (days == 1) tr("1 day") else trf("%d days", days)) else tr("Catch-up")

/** Blue replay circle marking a programme that has catch-up. */
@Composable
fun CatchupMark(modifier: Modifier = Modifier, size: Dp = 18.dp) {
    // Clipping before the background fills a circle, and the border is drawn over it with the same
    // shape. The icon is 60% of the size, so the default 18.dp gives a 10.8.dp icon.
    Box(
        modifier = modifier
            .size(size)
            .clip(androidx.compose.foundation.shape.CircleShape)
            .background(CatchupBlue)
            .border(1.5.dp, Color(0xFF0B0E17), androidx.compose.foundation.shape.CircleShape),
        contentAlignment = Alignment.Center,
    ) { Icon("replay", size * 0.6f, Pal.white) }
}

/**
 * With dark set, the text uses a deeper blue and the background a fainter tint of CatchupBlue.
 * RoundedCornerShape(50) gives the pill fully rounded ends.
 */
@Composable
fun CatchupDaysPill(days: Int, dark: Boolean = false) {
    Label(
        catchupDaysText(days),
        Type.xs.copy(color = if (dark) Color(0xFF0A6FB0) else CatchupBlue, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
        Modifier.background(if (dark) Color(0x1F2AA8FF) else Color(0x262AA8FF), RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/**
 * The whole icon-and-label row is a single press target, and onClick goes straight to Pressable.
 */
@Composable
fun CatchupPill(onClick: () -> Unit) {
    // Replay icon + label.
    Pressable(onClick) { Row(verticalAlignment = Alignment.CenterVertically) { Icon("replay", 12.dp, Pal.white); Spacer(Modifier.width(7.dp)); Label(tr("Catch-up"), Type.xs.copy(color = Pal.white)) } }
}

/**
 * Short alias so the date labels below read as fmt(date, pattern).
 */
private fun fmt(d: LocalDate, p: String) = Dates.format(d, p)

/** Build the Play route for a catch-up tap on a programme. `nowSec` (epoch sec) sizes a
 *  tail of up to CATCHUP_TAIL_MIN minutes past the programme's end. */
fun catchupRoute(row: Channel, copy: Channel, e: Epg, nowSec: Long = System.currentTimeMillis() / 1000): Route.Play {
    // Converts the programme's start, in epoch seconds, to a local date in the system zone. The
    // "EEE d" pattern gives the weekday abbreviation and the day of the month.
    val day = fmt(Instant.ofEpochSecond(e.start).atZone(ZoneId.systemDefault()).toLocalDate(), "EEE d")
    // Joins the channel title, the programme title (or "Programme" when it is blank) and the day
    // plus start time with " · ". Times.hm takes milliseconds, so the start is multiplied by 1000.
    val title = listOf(channelTitle(row.name), guideTitle(e.title).ifBlank { tr("Programme") }, "$day · ${Times.hm(e.start * 1000)}").joinToString(" · ")
    // Truncating division in whole minutes. A programme that ended 180 s ago gets 3, one that
    // ended 299 s ago gets 4, and one that ended an hour ago gets 60, capped to 5. A programme
    // still running gives a negative value, clamped to 0.
    val tail = ((nowSec - e.stop) / 60).coerceIn(0, CATCHUP_TAIL_MIN.toLong()).toInt()
    // The stream and the id come from copy, while the name and logo come from row. The third field
    // is the programme length plus the tail. catchupUrlOf splits this id on '|', so a startText
    // containing '|' would give more than three parts and the id would not decode.
    return Route.Play("c${copy.id}@${e.start}", "catchup", "${copy.id}|${e.startText}|${catchupMinutes(e.start, e.stop) + tail}", title, row.logo, "ts")
}

/** Decode a catchup Play id ("<streamId>|<start>|<minutes>") to its URL. */
fun catchupUrlOf(c: Cred, id: String, fromMinute: Int = 0): String? {
    // Any split other than exactly three parts yields null.
    val p = id.split('|'); if (p.size != 3) return null
    // A non-numeric stream id or minute count returns null through the elvis return. The start
    // text is passed through unchanged, and fromMinute is handed on to Cred.catchupUrl.
    return c.catchupUrl(p[0].toIntOrNull() ?: return null, p[1], p[2].toIntOrNull() ?: return null, fromMinute)
}

/**
 * Takes the third field as minutes. For example, "12|x|65" gives 3,900,000 ms, and a missing or
 * non-numeric field gives 0.
 */
fun catchupLengthMs(id: String): Long = (id.split('|').getOrNull(2)?.toLongOrNull() ?: 0L) * 60_000

/**
 * Uses catchupRoute's default nowSec, so the tail is sized from the current system time.
 */
fun Session.playCatchup(row: Channel, copy: Channel, e: Epg) {
    open(catchupRoute(row, copy, e))
}

@Composable
internal fun CatchupPanel(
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
    // Scope for the "Try again" retry job, tied to this composable's lifetime.
    val scope = rememberCoroutineScope()
    // Wall clock in epoch seconds, refreshed every 30 seconds.
    val clock = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, so a single loop runs for as long as the panel is composed and is cancelled
    // when the panel leaves.
    LaunchedEffect(Unit) { while (true) { delay(30_000); clock.longValue = System.currentTimeMillis() / 1000 } }

    // Keep this channel's programme table loaded, requesting it again every minute.
    val cred = session.cred
    // Keyed on copy.id, so switching channel cancels the old request loop and starts a new one.
    LaunchedEffect(copy.id) {
        // A channel change within 350 ms cancels this effect before its first request, so channels
        // skipped over quickly are never requested.
        delay(350)
        // Without credentials no request is ever made, so the table stays null unless
        // CatchupTables already holds it.
        cred ?: return@LaunchedEffect
        while (true) {
            CatchupTables.want(cred, copy.id)
            delay(60_000)
        }
    }
    // Read so the panel recomposes when the tables change.
    CatchupTables.tick
    val table = CatchupTables.of(copy.id)
    // A null table that is also marked failed is not loading, and it shows the "Did not load"
    // retry instead of the spinner.
    val loading = table == null && !CatchupTables.failed(copy.id)

    val t = clock.longValue
    // Hour bucket. Any t from 7200 to 10799 gives grid 2, so the days are rebuilt hourly rather
    // than on every 30-second tick.
    val grid = t / 3600
    val days = remember(copy.id, copy.archiveDays, table, grid) { catchupDays(copy.archiveDays, clock.longValue, table) }
    // A view.day out of range, for example after switching to a channel with fewer tabs, falls
    // back to the first day.
    val day = days.getOrNull(view.day) ?: days.first()
    // Empty until the table arrives.
    val progs = remember(table, day) { table?.let { catchupOfDay(it, day) } ?: emptyList() }
    // Read so the panel recomposes when the live guide changes.
    EpgNow.tick
    // Prefers the catch-up table. Otherwise it looks in the guide file and then EpgNow for row.id,
    // not copy.id.
    val liveNow = run {
        val s = clock.longValue
        table?.let { LocalGuide.onAt(it, s) }
            ?: (guideFile(session, row.id) ?: EpgNow.of(row.id))?.let { LocalGuide.onAt(it, s) }
    }
    // Shows the channel's declared archive depth when it is positive, and otherwise the number of
    // day tabs built.
    val shownDays = if (copy.archiveDays > 0) copy.archiveDays else days.size

    view.rows = progs.size
    view.days = days.size
    // The lambda reads view.row when it runs, so it acts on the current cursor, not the cursor at
    // the time it was remembered. It is rebuilt when progs or view changes.
    val enterAct = remember(progs, view) { { progs.getOrNull(view.row)?.let { catchupPanelAct(session, row, copy, onWatchLive, clock, it) }; Unit } }
    view.enter = enterAct
    // When the cursor is off the list, place it: on day 0 at the programme airing now or the
    // last replayable one, otherwise at the top.
    LaunchedEffect(copy.id, view.day, table != null) {
        // A cursor that already indexes a programme is left alone, so the user's selection
        // survives recompositions.
        if (table != null && view.row !in progs.indices) {
            val n = clock.longValue
            // For example, on day 0 with programmes 18:00–19:00 and 19:00–20:00 at 19:30, the
            // cursor lands on index 1. If nothing airs at that moment, it takes the last
            // replayable programme, then 0.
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
            CatchupPanelContent(picture, row, liveNow, shownDays, onClose, clock, playing, onWatchLive, copy, table.orEmpty(), session)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            days.forEachIndexed { i, d ->
                val on = i == view.day
                // Setting row to -1 makes the cursor invalid, so the placement effect, rerun by
                // the view.day change, puts it back on a programme. Setting keys to true turns on
                // the selected tab's blue ring in DayTab.
                Pressable(onClick = { view.day = i; view.row = -1; view.keys = true }) { press ->
                    DayTab(on, view, i, d, press)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // days.last() supplies the "back to" date, and tab 0 is labelled Today.
        val header = fmt(day.date, "EEEE d MMMM") + " · " + trf("%s keeps %s, back to %s", channelTitle(row.name), catchupDaysText(shownDays).lowercase(), fmt(days.last().date, "EEEE d"))
        Label(header, style = Type.sm.copy(color = Pal.ink3, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(10.dp))
        // weight(1f) gives the list whatever height the Column has left below the header and tabs.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            // Order matters: the spinner while loading, the retry after a failure, the empty-day
            // message, and then the list.
            when {
                table == null && loading -> Spinner(Modifier.align(Alignment.Center), 40.dp)
                table == null -> Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Label(tr("Did not load"), style = Type.md.copy(color = Pal.ink2))
                    Spacer(Modifier.height(10.dp))
                    // Does nothing without credentials. Otherwise it runs CatchupWantJob in the
                    // panel's scope.
                    Pill(tr("Try again"), "refresh", onClick = { cred?.let { scope.launch { CatchupWantJob(it, copy).run() } } })
                }
                progs.isEmpty() -> Label(
                    tr("No programmes for this day"),
                    style = Type.md.copy(color = Pal.ink3),
                    modifier = Modifier.align(Alignment.Center),
                )
                else -> ProgrammeList(progs, view, clock.longValue) { catchupPanelAct(session, row, copy, onWatchLive, clock, it) }
            }
        }
    }
}

@Composable
private fun ProgrammeList(
    progs: List<Epg>,
    view: CatchupView,
    clock: Long,
    onPlay: (Epg) -> Unit,
) {
    val st = rememberLazyListState()
    // When the selected row changes, scroll it into view if it is off-screen;
    // leave the list alone when it is already visible.
    LaunchedEffect(view.row, progs) {
        val r = view.row
        // A negative row means no cursor, so nothing scrolls.
        if (r < 0) return@LaunchedEffect
        val first = st.firstVisibleItemIndex
        // At least 1, so an empty layout before the first measure still gives a usable range.
        val n = st.layoutInfo.visibleItemsInfo.size.coerceAtLeast(1)
        val margin = 1
        // With first = 10 and n = 8, rows 10 to 16 stay put. Row 17, the last visible one and
        // possibly cut off, triggers a scroll.
        if (r >= first && r < first + n - margin) return@LaunchedEffect
        // Scrolls so two rows stay above the cursor, clamped at the top. Row 17 scrolls to 15, and
        // row 1 scrolls to 0.
        st.animateScrollToItem((r - 2).coerceAtLeast(0))
    }
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().dragScroll(st)
                // Keep the rows clear of the scrollbar at the right edge.
                .padding(end = 10.dp),
            state = st,
            content = { items(progs.size) { i -> ProgrammeListItemContent(progs, view, clock, onPlay)(this, i) } },
        )
        // Overlays the scrollbar on the right edge, driven by the same list state.
        ListBar(st, Modifier.align(Alignment.CenterEnd))
    }
}

@Composable
internal fun ProgrammeRow(
    e: Epg,
    chosen: Boolean,
    ringed: Boolean,
    clock: Long,
    onHover: () -> Unit,
    onClick: () -> Unit,
) {
    // Airing means started and not yet stopped at the clock, and a programme stopping exactly at
    // the clock no longer counts.
    val now = e.start <= clock && e.stop > clock
    val later = e.start > clock
    val canPlay = replayable(e, clock)
    // Rounds up to whole minutes. A 61-second slot gives 2, and a zero or negative length gives 1.
    val minutes = ((e.stop - e.start + 59) / 60).coerceAtLeast(1L)
    // The third argument is true only for replayable or airing rows. Future rows and past rows
    // that cannot be replayed get false.
    Pressable(onClick, Modifier.fillMaxWidth().padding(bottom = 8.dp), canPlay || now, false) { press ->
        programmeRowContent(press, onHover, chosen, later, canPlay, now, ringed, e, minutes)
    }
}

/** Activate a programme in the catchup panel. */
private fun catchupPanelAct(
    session: Session,
    row: Channel,
    copy: Channel,
    onWatchLive: () -> Unit,
    clock: MutableLongState,
    e: Epg,
) {
    // replayable is tested first, so a programme that is both replayable and airing is replayed,
    // not joined live. A programme that is neither does nothing.
    when {
        replayable(e, clock.longValue) -> session.playCatchup(row, copy, e)
        e.start <= clock.longValue && e.stop > clock.longValue -> onWatchLive()
    }
}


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
    // Picture width is 42% of the available width, clamped to 260–520.dp. For example, 1000.dp
    // gives 420.dp wide and 236.25.dp tall.
    val picW = (maxWidth * 0.42f).coerceIn(260.dp, 520.dp)
    // Fixes the row's height to the picture's 16:9 height, so the right-hand column cannot grow
    // the row.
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
                // The Guide button appears only when a close action is supplied.
                if (onClose != null) Pill(tr("Guide"), "guide", onClick = onClose)
            }
            Spacer(Modifier.height(8.dp))
            // The channel number is prefixed only when it is positive.
            Label(
                "${row.num.takeIf { it > 0 }?.let { "$it " }.orEmpty()}${channelTitle(row.name)}",
                Type.xl.copy(fontSize = 28.sp, fontWeight = FontWeight.ExtraBold),
                lines = 2,
            )
            Spacer(Modifier.height(6.dp))
            if (liveNow != null) {
                // Time left is the live programme's stop minus the clock, in seconds.
                Label(
                    "${trf("Live now: %s", guideTitle(liveNow.title))} · ${trf("%s left", guideSpan(liveNow.stop - clock.longValue))}",
                    Type.md.copy(color = Pal.ink2, fontSize = 15.sp),
                    lines = 2,
                )
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons call onWatchLive, and only the label and icon change while the
                // picture is playing.
                if (playing) {
                    Pill(tr("Full screen"), "picture", onClick = onWatchLive)
                } else {
                    Pill(tr("Watch live"), "play_fill", onClick = onWatchLive)
                }
                // Recomputed when the channel, the table or the clock's 30-step bucket changes.
                val now = clock.longValue
                val nowMinute = now / 30
                // The remembered lambda captures now from the composition that rebuilt it. Within
                // the same 30-second bucket, later recompositions keep that value.
                val over = remember(copy.id, table, nowMinute) {
                    val whole = guideFile(session, row.id) ?: EpgNow.of(row.id)
                    StartOvers.of(table, whole?.let { LocalGuide.onAt(it, now) }, now)
                }
                // A null result from StartOvers.of hides the start-over button.
                if (over != null) {
                    // StartOverNow is set before session.open, so its key and full flag are
                    // already in place when the route opens.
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


// Content of a programme row, drawn with the row's press/hover state.
@Composable
private fun programmeRowContent(rowHover: Press, onHover: () -> Unit, chosen: Boolean, later: Boolean, canPlay: Boolean, now: Boolean, ringed: Boolean, e: Epg, minutes: Long) {
    // Keyed on the hover flag, so onHover fires once each time the hover begins, and not when it
    // ends.
    LaunchedEffect(rowHover.hovered) {
        if (rowHover.hovered) onHover()
    }
    // Future programmes never expand, even under the cursor.
    val open = (chosen || rowHover.hovered) && !later
    Row(
        Modifier.fillMaxWidth()
            .alpha(if (!canPlay && !now || later) 0.45f else 1f)
            .heightIn(min = 60.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (open) Color(0xFF1B2433) else when {
                    // The background falls through in order: expanded first, then lit, then the
                    // base row colour.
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
                    Label(e.desc, Type.sm.copy(color = Pal.ink3, fontSize = 14.sp), lines = 3)
                }
            }
            Spacer(Modifier.width(14.dp))
            // The white play button appears only for replayable or airing rows, and reads "Watch
            // live" when the programme is airing.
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
                // Newlines are flattened so the description stays on the title's line. Title and
                // description split the width equally through their weights.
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
            // A fixed 52.dp slot keeps the columns aligned. Airing rows show the live badge in
            // preference to the play circle.
            Box(Modifier.width(52.dp), contentAlignment = Alignment.Center) {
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

/** A day tab: weekday label over the day of the month. */
@Composable private fun DayTab(
    on: Boolean, view: CatchupView, i: Int, d: CatchupDay, p: Press,
) {
    // The selected tab is filled white, and its blue ring shows only once view.keys is set by a
    // tab click.
    Column(
        Modifier
            .widthIn(min = 78.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (on) Pal.white else if (p.lit) Color(0xFF262833) else Color(0xFF1A1C23))
            .border(
                2.dp,
                if (on && view.keys) CatchupBlue else Color.Transparent,
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 10.dp, vertical = 9.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val ink = if (on) Pal.bg else Pal.ink2
        // Index 0 is always labelled "Today", whatever its date.
        Label(
            if (i == 0) tr("Today").uppercase() else fmt(d.date, "EEE").uppercase(),
            Type.xs.copy(color = ink.copy(alpha = 0.75f), fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 0.5.sp),
        )
        Label(
            d.date.dayOfMonth.toString(),
            Type.xl.copy(color = ink, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold),
        )
    }
}
