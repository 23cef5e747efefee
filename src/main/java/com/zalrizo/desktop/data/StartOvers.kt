package com.zalrizo.desktop.data

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Catch-up math. Where the program actually started is what start-over seeks to. This prefers,
 * in order: the EPG table's own row, else the offset-corrected guide-now epoch, else null — never
 * a naive parse of the schedule start time.
 */
object StartOvers {
    private val OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    private val IN = Regex("^(\\d{4}-\\d{2}-\\d{2})[ T:](\\d{2}):(\\d{2})")

    /** Parse the panel's local "Y-m-d H:i:s" head (ignoring any seconds tail) → epoch-utc-seconds of
     *  that wall-clock read as if UTC. The fixed-offset constant then falls out by difference,
     *  so the UTC interpretation is purely a shared, TZ-independent coordinate. */
    internal fun panelSeconds(text: String): Long? {
        // Seconds are dropped, so "2024-01-01 20:05:59" and "2024-01-01 20:05" give the same
        // value.
        val m = IN.find(text.trim()) ?: return null
        return runCatching {
            // Out-of-range fields such as month 13 throw here and come back as null.
            LocalDateTime.parse("${m.groupValues[1]}T${m.groupValues[2]}:${m.groupValues[3]}")
                .toEpochSecond(ZoneOffset.UTC)
        }.getOrNull()
    }
    const val MIN_AGO: Long = 120 // only arm catch-up once the program is ≥2 min old

    /**
     * @param table  EPG rows for the channel.
     * @param guideNow one-now guide row for the channel (may be null).
     * @param now    "now" as epoch-seconds on the panel's clock.
     */
    fun of(table: List<Epg>?, guideNow: Epg?, now: Long): StartOver? {
        if (table.isNullOrEmpty()) return null
        // 1. The table row that covers "now" — its startText is the truth. We keep the WHOLE
        //    "Y-m-d H:i:s" string (not just HH:mm) — a show that started yesterday has a date that
        //    differs, and seeking only the time would re-anchor the stream at a wrong offset.
        table.lastOrNull { it.start <= now && it.stop > now && it.startText.isNotEmpty() }?.let {
            // Table rows are armed only after MIN_AGO; a row that started under two minutes ago
            // yields null rather than falling through to the guide row.
            return make(it.startText, it.start, it.title, now)
        }
        // 2. Corrected epoch from the one-now guide + the table's fixed offset. Only when now is
        //    actually inside that row, so the maths can never produce a seek outside the show.
        val g = guideNow?.takeIf { it.start <= now && it.stop > now } ?: return null
        // The table's last text-bearing row supplies the offset; any row works because the offset
        // is assumed fixed across the table.
        val ref = table.lastOrNull { it.startText.isNotEmpty() } ?: return null
        val refPanel = panelSeconds(ref.startText) ?: return null
        // Example: text "2024-01-01 20:00:00" reads as 1704139200; epoch start 1704135600 gives
        // delta 3600.
        val delta = refPanel - ref.start // offset between the panel's wall-clock text and the epoch
        // Refuse offsets beyond 26 h.
        if (kotlin.math.abs(delta) > 26 * 3600) return null
        val actualStart = g.start + delta
        // Formatting as UTC undoes panelSeconds, so the text is the panel's own wall-clock, not
        // the host's zone.
        val startStr = LocalDateTime.ofEpochSecond(actualStart, 0, ZoneOffset.UTC).format(OUT)
        return make(startStr, g.start, g.title, now)
    }

    /**
     * Roll forward: the current program's panel-local [startText]/[start] and [title], advanced by the
     * [playedMin] minutes the user is into it. Null when less than a minute has passed since that point.
     */
    fun next(startText: String, start: Long, title: String, playedMin: Int, now: Long): StartOver? {
        val actualStart = start + playedMin * 60L
        if (now - actualStart < 60) return null
        val panelStart = panelSeconds(startText) ?: return null
        // Text and epoch advance by the same minutes, so the panel offset is kept.
        val created = panelStart + playedMin * 60L
        val s = LocalDateTime.ofEpochSecond(created, 0, ZoneOffset.UTC).format(OUT)
        // Example: 150 seconds past actualStart gives 2 minutes; 60 to 119 seconds gives 1.
        return StartOver(s, actualStart, title, ((now - actualStart) / 60).toInt().coerceAtLeast(1))
    }

    private fun make(startText: String, actualStart: Long, title: String, now: Long): StartOver? {
        if (now - actualStart < MIN_AGO) return null
        return StartOver(startText, actualStart, title, ((now - actualStart) / 60).toInt().coerceAtLeast(1))
    }
}
