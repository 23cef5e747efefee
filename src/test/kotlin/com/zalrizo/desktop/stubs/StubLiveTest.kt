/*
 * Checks the Stubs provider's live data through Xtream, CatchupTables and LocalGuide, as the
 * program reads it. Covered are groups and channels, the short guide, catch-up day tables with
 * their replay URLs, and the downloaded guide file. Times are epoch seconds from now().
 */
package com.zalrizo.desktop.stubs

import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.Xtream
import com.zalrizo.desktop.data.catchupDays
import com.zalrizo.desktop.data.catchupMinutes
import com.zalrizo.desktop.data.catchupOfDay
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.data.replayable
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class StubLiveTest {
    private fun now() = System.currentTimeMillis() / 1000

    @Test
    fun liveGroupsAndChannels() = runBlocking {
        val groups = Xtream.liveCategories(Stubs.cred)
        assertEquals(4, groups.size)
        // Four groups, and isAdult judges the last one adult.
        assertTrue(isAdult(groups.last().name))
        val news = Xtream.liveStreams(Stubs.cred).filter { it.cat == groups[0].id }
        // The news group's channels keep 7, 3 and 0 days of archive, in that order.
        assertEquals(listOf(7, 3, 0), news.map { it.archiveDays })
        // A live URL answers 200 with the MPEG-TS content type.
        assertEquals(200 to "video/mp2t", Stubs.fetch(Stubs.cred.liveUrl(news[0].id)))
    }

    @Test
    fun shortGuideOfAChannel() = runBlocking {
        val l = Xtream.shortEpg(Stubs.cred, 101, 3)
        assertEquals(3, l.size)
        assertTrue(l[0].start <= now() && now() < l[0].stop)
        // The first entry is on now, and the next one starts where it stops.
        assertEquals(l[0].stop, l[1].start)
        assertTrue(l.all { it.title in NEWS_TITLES })
    }

    @Test
    fun catchupDayTablePlaysAPastProgramme() = runBlocking {
        CatchupTables.want(Stubs.cred, 101)
        val table = CatchupTables.of(101)!!
        // Index 1 of the days catchupDays lists for a 7-day archive is taken as yesterday.
        val yesterday = catchupOfDay(table, catchupDays(7, now(), table)[1])
        assertTrue(yesterday.isNotEmpty() && yesterday.all { replayable(it, now()) })
        val e = yesterday.first()
        // The replay URL is built from the programme's start text and its length from
        // catchupMinutes.
        assertEquals(200 to "video/mp2t", Stubs.fetch(Stubs.cred.catchupUrl(101, e.startText, catchupMinutes(e.start, e.stop))!!))
        // A channel without archive has nothing to replay, and the provider refuses its catch-up URL.
        CatchupTables.want(Stubs.cred, 103)
        assertTrue(CatchupTables.of(103)!!.none { replayable(it, now()) })
        // The same start asked of channel 103 gets 404 from the provider.
        assertEquals(404, Stubs.fetch(Stubs.cred.catchupUrl(103, e.startText, 30)!!).first)
    }

    @Test
    fun guideFileIsFetchedAndRead() = runBlocking {
        val token = Server.login(Stubs.USER, Stubs.PASS)!!.first
        val dir = Files.createTempDirectory("guide").toFile()
        // keepFresh runs on the IO dispatcher until cancelled. The loop below waits for
        // LocalGuide.made to leave 0.
        val job = launch(Dispatchers.IO) { LocalGuide.keepFresh(dir) { token } }
        withTimeout(10_000) { while (LocalGuide.made == 0L) delay(50) }
        job.cancel()
        // The gzipped guide file must be at least 1024 bytes.
        assertTrue(File(dir, "guide.tsv.gz").length() >= 1024)
        val news = Xtream.liveStreams(Stubs.cred).first { it.id == 101 }
        // The local guide's current title for channel 101 matches the provider's short guide.
        assertEquals(Xtream.shortEpg(Stubs.cred, 101, 1)[0].title, LocalGuide.nowOf(listOf(news), now())?.title)
    }

    private companion object {
        val NEWS_TITLES = setOf("Morning Report", "World Today", "Markets", "Newsroom", "Weather Watch")
    }
}
