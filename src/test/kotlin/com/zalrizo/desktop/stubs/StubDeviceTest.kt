/*
 * Calls HttpDeviceApi directly against the Stubs backend, using tokens from Server.login. Two
 * device features are checked: a sync round trip that one login posts and another reads back, and
 * PlayBeat, where playing on a second device ends play on the first.
 */
package com.zalrizo.desktop.stubs

import com.zalrizo.desktop.data.HttpDeviceApi
import com.zalrizo.desktop.data.PlayBeat
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.SetEv
import com.zalrizo.desktop.data.SyncChanges
import com.zalrizo.desktop.data.SyncProg
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class StubDeviceTest {
    @Test
    fun syncRoundTripReachesAnotherDevice() = runBlocking {
        val token = Server.login(Stubs.USER, Stubs.PASS)!!.first
        // One favourite key and one movie progress entry, both stamped 1000.
        val changes = SyncChanges(
            sets = mapOf("favourites" to listOf("main|l101" to SetEv(true, 1000))),
            progress = listOf("m1001" to SyncProg(60, 5400, 1000, "movie", "The Last Harbour")),
        )
        // The answer carries the posted favourite in data, and its version in v.
        val r = HttpDeviceApi.syncPost(token, 0, changes, first = true)!!
        assertEquals(SetEv(true, 1000), r.data!!.sets["favourites"]!!["main|l101"])
        // Asking again from r.v returns no data, since nothing changed after that version.
        assertNull(HttpDeviceApi.syncGet(token, r.v)!!.data)
        val other = Server.login(Stubs.USER, Stubs.PASS)!!.first
        // Another login reads from version 0 and sees the movie at position 60.
        assertEquals(60L, HttpDeviceApi.syncGet(other, 0)!!.data!!.progress["m1001"]!!.pos)
    }

    @Test
    fun playingOnASecondDeviceStopsTheFirst() = runBlocking {
        val token = Server.login(Stubs.USER, Stubs.PASS)!!.first
        // Two 64-character device keys.
        val (a, b) = "d".repeat(64) to "e".repeat(64)
        // Only b is announced with hello, which gives it the name Second PC that the first
        // device's stop reports.
        HttpDeviceApi.hello(b, "windows", "Second PC", "1.0.0")
        val first = PlayBeat(HttpDeviceApi, { token }, { a }, pause = { delay(100) })
        val second = PlayBeat(HttpDeviceApi, { token }, { b }, pause = { delay(100) })
        val stopped = async { first.play("live:101") }
        delay(300)
        val playing = async { second.play("movie:1001") }
        // first.play returns once the other device starts playing, and its by field names that
        // device.
        assertEquals("Second PC", withTimeout(10_000) { stopped.await() }!!.by)
        // The second play keeps running, so it is cancelled and stopped(true) ends it.
        assertTrue(playing.isActive)
        playing.cancel()
        second.stopped(true)
    }
}
