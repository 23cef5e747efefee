package com.zalrizo.desktop.data

import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/** The days offered in the catch-up picker, newest first (index 0 = today). [days] > 0 is taken
 *  as is; otherwise the count runs from the oldest archived programme in [table] up to today.
 *  With no usable archive data a single day is offered. The result is clamped to 1..14 days. */
fun catchupDays(
    days: Int,
    nowSec: Long,
    table: List<Epg>?,
    zone: ZoneId = ZoneId.systemDefault(),
): List<CatchupDay> {
    val today = Instant.ofEpochSecond(nowSec).atZone(zone).toLocalDate()
    val n = if (days > 0) days else {
        val oldest = table?.filter { it.archive }?.minOfOrNull { it.start }
            ?.let { Instant.ofEpochSecond(it).atZone(zone).toLocalDate() }
        // A programme dated after today, as with a skewed clock, falls back to one day; otherwise
        // the span is inclusive, so oldest yesterday gives 2 days.
        if (oldest == null || oldest > today) 1 else ChronoUnit.DAYS.between(oldest, today).toInt() + 1
    }
    // Zone rules decide each boundary, so a day across a DST change spans 23 or 25 hours, not
    // 86400 seconds.
    return (0 until n.coerceIn(1, 14)).map { back ->
        val d = today.minusDays(back.toLong())
        CatchupDay(d, d.atStartOfDay(zone).toEpochSecond(), d.plusDays(1).atStartOfDay(zone).toEpochSecond())
    }
}

/** Programmes that start inside [day]. */
fun catchupOfDay(table: List<Epg>, day: CatchupDay): List<Epg> =
    table.filter { it.start in day.start until day.end }

/** Whether a programme can be replayed: archived, already over, and with a start text. */
fun replayable(e: Epg, nowSec: Long): Boolean =
    e.archive && e.stop <= nowSec && e.startText.isNotEmpty()

/** Offset in seconds between [guide] times and [table] times: the multiple of 5 minutes within
 *  ±4 hours that matches the most rows by start time and cleaned title. Returns 0 when the guide
 *  or table is empty, when no offset beats no offset, or when the best offset matches fewer
 *  than 3 rows. */
fun guideOffset(
    table: List<Epg>,
    guide: List<Epg>?,
): Long {
    if (guide.isNullOrEmpty() || table.isEmpty()) return 0L
    // Titles compare only by lowercase letters and digits, at most 24, so punctuation and trailing
    // text differ harmlessly.
    fun key(t: String) = t.lowercase().filter { it.isLetterOrDigit() }.take(24)
    val byStart = HashMap<Long, HashSet<String>>()
    for (g in guide) byStart.getOrPut(g.start) { HashSet() }.add(key(g.title))
    // The unshifted match count is the baseline; a shift must match strictly more rows to win.
    var best = 0L
    var bestHits = table.count { byStart[it.start]?.contains(key(it.title)) == true }
    for (k in -48..48) {
        // Steps of 300 s from -48 to 48 cover -14400..14400 s, i.e. ±4 hours in 5-minute steps.
        val d = k * 300L
        if (d == 0L) continue
        // A guide row at start S pairs with a table row at S + d, so a positive offset means table
        // times run later than the guide.
        val hits = table.count { byStart[it.start - d]?.contains(key(it.title)) == true }
        if (hits > bestHits) { bestHits = hits; best = d }
    }
    // Too few matches are treated as coincidence.
    return if (best != 0L && bestHits >= 3) best else 0L
}
