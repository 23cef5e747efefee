package com.zalrizo.desktop.stubs

import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.episodeUrl
import com.zalrizo.desktop.data.movieUrl
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class StubVodTest {
    @Test
    fun moviesAndSeriesLists() = runBlocking {
        val movies = VodApi.movies(Stubs.cred)
        assertEquals(listOf("10", "11", "12"), movies.groups.map { it.id })
        assertEquals(2, movies.inGroup("11").size)
        // byId is nullable, so !! makes an unknown id fail the test at once.
        assertEquals("mkv", movies.byId(1002)!!.ext)
        val shows = VodApi.shows(Stubs.cred)
        assertEquals(2, shows.items.size)
        assertEquals(2020, shows.byId(501)!!.year)
        assertEquals("Drama", shows.byId(501)!!.genre)
    }

    @Test
    fun movieDetailsAndPlayback() = runBlocking {
        val m = VodApi.movieInfo(Stubs.cred, 1001)
        assertEquals("2021", m.year)
        assertEquals("10", m.cat)
        assertFailsWith<Exception> { VodApi.movieInfo(Stubs.cred, 999) }
        assertEquals(200 to "video/mp4", Stubs.fetch(Stubs.cred.movieUrl(m.id, m.ext)))
    }

    @Test
    fun seriesSeasonsAndEpisodes() = runBlocking {
        val s = VodApi.showInfo(Stubs.cred, 501)
        assertEquals(listOf("1" to 3, "2" to 2), s.seasons.map { it.first to it.second.size })
        // seasons[1] is the second entry, season "2", so this episode's num of 1 counts within its
        // season.
        val ep = s.seasons[1].second[0]
        assertEquals(Triple("5021", 1, "mp4"), Triple(ep.id, ep.num, ep.ext))
        assertEquals(200 to "video/mp4", Stubs.fetch(Stubs.cred.episodeUrl(ep.id, ep.ext)))
    }
}
