package com.zalrizo.desktop.data

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Rounds a second span up to whole minutes, at least 1: 3600 s gives 60, 61 s gives 2, and zero or
 * negative spans give 1.
 */
fun catchupMinutes(start: Long, stop: Long) = (((stop - start).coerceAtLeast(1) + 59) / 60).toInt()

/**
 * The "cutv" catchup start, `yyyy-MM-dd:HH-mm`, carved straight out of the
 * EPG's own wall-clock string — e.g. "2026-07-06 13:24:26" -> "2026-07-06:13-24".
 * Read by the clock only, no timezone maths involved. Returns null for
 * anything too short/odd to carve a time out of.
 *
 * [plusMinutes] adds whole minutes to that wall-clock time before carving
 * (e.g. +60 for an hour later), through a real date-time add, so the date
 * rolls over past midnight.
 */
fun catchupTime(start: String, plusMinutes: Int = 0): String? {
    val m = CATCHUP_START.find(start.trim()) ?: return null
    // With no offset, the groups are re-joined as text, so an invalid date such as month 13 still
    // passes through unchecked.
    if (plusMinutes == 0) return "${m.groupValues[1]}:${m.groupValues[2]}-${m.groupValues[3]}"
    // Parsing only happens here, so an impossible date yields null instead of throwing.
    val dt = runCatching {
        LocalDateTime.parse("${m.groupValues[1]}T${m.groupValues[2]}:${m.groupValues[3]}")
    }.getOrNull() ?: return null
    return dt.plusMinutes(plusMinutes.toLong()).format(CATCHUP_OUT)
}

/**
 * Accepts a space, 'T' or ':' between date and time, and ignores seconds and anything after the
 * minutes.
 */
private val CATCHUP_START = Regex("""^(\d{4}-\d{2}-\d{2})[ T:](\d{2}):(\d{2})""")
private val CATCHUP_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")

// Clamp an archive-depth string to at most 60 days; empty/garbage means none.
fun archiveDays(raw: String): Int {
    val v = raw.trim()
    // A whole number is clamped to 0..60; a decimal such as "7.9" truncates to 7.
    return v.toIntOrNull()?.coerceIn(0, 60)
        ?: v.toDoubleOrNull()?.toInt()?.coerceIn(0, 60)
        ?: 0
}

// Strip country/tag prefixes and trailing '#' marks; falls back to the raw name
// when nothing would be left.
fun cleanName(s: String): String {
    val noTags = CHAN_PREFIX.replace(s, "")
    val noSuffix = CHAN_SUFFIX.replace(noTags, "").trim()
    // If stripping leaves nothing, for example a name that is only tags, the untouched input comes
    // back.
    return noSuffix.ifEmpty { s }
}

/**
 * Repeats, so stacked prefixes like "[HD] UK | " are all removed.
 */
private val CHAN_PREFIX = Regex("""^\s*([A-Z]{2,3}\s*[|:]\s*|#+\s*|\[[^\]]*\]\s*)+""", RegexOption.IGNORE_CASE)
private val CHAN_SUFFIX = Regex("""\s*#+\s*$""")

// — Adult filter. Match a clear marker, not the bare substring "adult" inside
//   other words. ——
fun isAdult(s: String): Boolean = ADULT.containsMatchIn(s)

/**
 * The lookarounds keep "adult" from matching inside words and skip "adult swim" and "adult
 * anim..."; a bare "sex" is skipped before the listed show titles.
 */
private val ADULT = Regex(
    "(" +
        """(?<![a-z])adult(?:s|es?)?(?![a-z])""" + "(?![^a-z0-9]*(?:swim|anim))" +
        "|xxx|18\\+|\\+18|porn|for adults|erotic" +
        "|\\bsex\\b(?![^a-z0-9]*(?:and the city|education|lives|life\\b))" +
        "|hentai|onlyfans|brazzers|playboy|hustler|\uD83D\uDD1E" +  // 🔞
    ")",
    RegexOption.IGNORE_CASE,
)
