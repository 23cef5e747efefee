/*
 * Tests the catch-up, guide and picture rules without any UI. catchupRoute packs channel id, start
 * text and minutes into a route id, which catchupLengthMs and catchupUrlOf read back. CatchupView
 * moves through rows, pages and days by key. guideTitle and qualityOf tidy titles and name picture
 * sizes.
 */
package com.zalrizo.desktop.live

import androidx.compose.ui.input.key.Key
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.ui.CatchupView
import com.zalrizo.desktop.ui.catchupLengthMs
import com.zalrizo.desktop.ui.catchupRoute
import com.zalrizo.desktop.ui.catchupUrlOf
import com.zalrizo.desktop.ui.endKey
import com.zalrizo.desktop.ui.guideTitle
import com.zalrizo.desktop.ui.qualityOf
import com.zalrizo.desktop.ui.startKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

/** The rules under the catch-up, guide and picture jobs. */
class LiveRulesTest {
    @Test
    fun aCatchUpRouteCarriesItsUrlAndLengthWithATailOfAtMostFiveMinutes() {
        val row = Channel(7, 1, "UK: News", "", "1", true, 3)
        val e = Epg("News [HD]", "", 1_000_000, 1_000_000 + 30 * 60, true, "2026-01-01 10:00:00")
        val cred = Cred("http://p", "u", "p")
        // The programme lasts 30 minutes and now is 12 minutes past its end. The tail is capped at
        // 5, so the length is 35.
        val r = catchupRoute(row, row, e, nowSec = e.stop + 12 * 60)
        assertEquals("7|2026-01-01 10:00:00|35", r.id)
        assertEquals(35 * 60_000L, catchupLengthMs(r.id))
        assertEquals(cred.catchupUrl(7, e.startText, 35), catchupUrlOf(cred, r.id))
        // With now at the programme's start, no tail is added: the length stays 30.
        assertEquals("30", catchupRoute(row, row, e, nowSec = e.start).id.substringAfterLast('|'))
        // An id without a length gives no URL; so does one whose channel part is not a number.
        assertNull(catchupUrlOf(cred, "7|x"))
        assertNull(catchupUrlOf(cred, "a|2026-01-01 10:00:00|35"))
    }

    @Test
    fun theCatchUpListMovesByRowPageAndDayAndHandsTheStartKeyBack() {
        val v = CatchupView().apply { rows = 10; days = 2; keys = true }
        // Down from the fresh view lands on the first row, 0.
        v.key(Key.DirectionDown); assertEquals(0, v.row)
        // Two PageDowns stop at the last of the 10 rows.
        v.key(Key.PageDown); v.key(Key.PageDown); assertEquals(9, v.row)
        v.key(Key.DirectionUp); assertEquals(8, v.row)
        // endKey moves to the next day with no row picked, row −1.
        v.key(endKey); assertEquals(1 to -1, v.day to v.row)
        // On the last of two days, endKey stays put.
        v.key(endKey); assertEquals(1, v.day)
        v.key(startKey); v.key(startKey)
        // The first startKey goes back to day 0. The second, with nowhere left to go, hands keys
        // back.
        assertEquals(0, v.day); assertFalse(v.keys)
        // An unhandled key returns false.
        assertFalse(v.key(Key.A))
    }

    @Test
    fun titlesLoseTheirTagsAndFramesRankByTheirLargerSide() {
        assertEquals("Evening News", guideTitle("  Live: Evening News [HD] "))
        // The larger side decides: 1920 wide counts as FHD despite an 800 height.
        assertEquals("FHD", qualityOf(1920, 800))
        // A zero width does not matter; a 2160 height alone gives 4K.
        assertEquals("4K", qualityOf(0, 2160))
        assertEquals("SD", qualityOf(640, 360))
        // An unknown size gives an empty label.
        assertEquals("", qualityOf(0, 0))
    }
}
