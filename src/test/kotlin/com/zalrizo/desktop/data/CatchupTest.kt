/*
 * Tests the catch-up helpers on fixed UTC times. catchupDays splits the span from now back to the
 * oldest archived programme into day windows. catchupOfDay and replayable filter a programme
 * table. guideOffset measures how far a panel table is shifted from a guide. Xtream.parseTable
 * cleans raw JSON rows. Cred.catchupUrl builds a timeshift link. The last test checks that
 * CatchupTables records a fetch that cannot succeed.
 */
package com.zalrizo.desktop.data

import java.net.ServerSocket
import java.io.StringReader
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class CatchupTest {
    /**
     * Returns epoch seconds for midnight UTC of the date plus h hours, so at("2026-07-04", 10) is
     * that midnight plus 36 000 s. The tests pass ZoneOffset.UTC, so day windows line up with
     * these values.
     */
    private fun at(d: String, h: Int) = LocalDate.parse(d).atStartOfDay().plusHours(h.toLong()).toEpochSecond(ZoneOffset.UTC)

    @Test
    fun daysRunFromTheOldestArchivedProgrammeAndHoldTheirOwnProgrammes() {
        val old = Epg("Old", "", at("2026-07-04", 10), at("2026-07-04", 11), archive = true, startText = "x")
        // "Gone" on the 1st has no archive flag, so it does not stretch the days back; "Old" on
        // the 4th is the oldest archived programme.
        val table = listOf(Epg("Gone", "", at("2026-07-01", 10), at("2026-07-01", 11)), old,
            Epg("Now", "", at("2026-07-06", 11), at("2026-07-06", 13), archive = true, startText = "x"))
        // Now is 12:00 on the 6th, inside the "Now" programme's 11:00 to 13:00 slot.
        val days = catchupDays(0, at("2026-07-06", 12), table, ZoneOffset.UTC)
        assertEquals(listOf("2026-07-06", "2026-07-05", "2026-07-04"), days.map { it.date.toString() })
        // A day window runs from its own midnight to the next midnight: here 00:00 on the 4th to
        // 00:00 on the 5th.
        assertEquals(at("2026-07-04", 0) to at("2026-07-05", 0), days[2].start to days[2].end)
        assertEquals(listOf(old), catchupOfDay(table, days[2]))
        // "Old" ended before 12:00 on the 6th, so it can be replayed; "Now" runs until 13:00, so
        // it cannot yet.
        assertEquals(listOf(true, false), table.drop(1).map { replayable(it, at("2026-07-06", 12)) })
    }

    @Test
    fun guideOffsetFindsThePanelShiftOnlyWithThreeMatches() {
        // Three guide programmes, each 1800 s long and starting 1800 s apart, from 10 000.
        val guide = (0 until 3).map { Epg("Show $it", "", 10_000L + it * 1800, 11_800L + it * 1800) }
        // The table copies change the title's case, add "!" and start an hour later. The test
        // expects the title match to tolerate these changes and the shift to come out as 3600.
        val table = guide.map { it.copy(title = it.title.uppercase() + "!", start = it.start + 3600) }
        assertEquals(3600L, guideOffset(table, guide))
        // Only two matching rows give no offset: three matches are needed.
        assertEquals(0L, guideOffset(table.take(2), guide))
    }

    @Test
    fun tableParseDropsBadRowsShiftsDedupesAndSorts() {
        // The first row mixes a string start with a numeric stop and carries a start text and an
        // archive flag. The second row has zero length. The third row repeats the first row's
        // start. The fourth row is the earliest.
        val json = """{"epg_listings":[
            {"title":"QQ==","start_timestamp":"5000","stop_timestamp":8600,"start":"2026-07-06 10:00:00","has_archive":"1"},
            {"title":"Qg==","start_timestamp":"1000","stop_timestamp":"1000"},
            {"title":"Qw==","start_timestamp":"5000","stop_timestamp":"9000"},
            {"title":"RA==","start_timestamp":"4000","stop_timestamp":"5000"}]}"""
        // The 1000 is taken off every timestamp: 4000 becomes 3000 and 5000 becomes 4000. The
        // zero-length row and the repeated start are dropped, and the rest are sorted by start.
        val t = Xtream.parseTable(StringReader(json), 1000)
        assertEquals(listOf("D" to 3000L, "A" to 4000L), t.map { it.title to it.start })
        // has_archive "1" sets archive, and the start text is kept as given.
        assertTrue(t[1].archive && t[1].startText == "2026-07-06 10:00:00")
    }

    @Test
    fun catchupUrlRollsItsStartPastMidnight() {
        val c = Cred("http://panel", "u s", "p")
        // The expected URL shows 23:30 moved on by the last argument, 45 minutes, to 00:15 on the
        // 7th, with the length left as 90 − 45 = 45. The space in the user name is written as "+".
        assertEquals("http://panel/timeshift/u+s/p/45/2026-07-07:00-15/5.ts", c.catchupUrl(5, "2026-07-06 23:30:00", 90, 45))
    }

    @Test
    fun aTableThatCannotBeFetchedReadsAsFailed() {
        // The socket is closed at once, so nothing listens on this port and the table fetch fails.
        val port = ServerSocket(0).use { it.localPort }
        runBlocking { CatchupTables.want(Cred("http://127.0.0.1:$port", "u", "p"), 424242) }
        // After want returns, the channel reads as failed and no longer loading.
        assertTrue(CatchupTables.failed(424242))
        assertFalse(CatchupTables.loading(424242))
    }
}
