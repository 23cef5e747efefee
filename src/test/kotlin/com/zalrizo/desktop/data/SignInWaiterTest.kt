/*
 * Tests SignInWaiter's polling against a scripted DeviceApi. After the two empty answers the pause
 * grows from 6 s to 12 s. A Waiting answer brings it down to 3 s, and a Signed answer hands its
 * token to the callback and ends the wait.
 */
package com.zalrizo.desktop.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SignInWaiterTest {
    @Test
    fun noAnswerWidensThePauseAndASignInEndsTheWait() {
        // waitFor takes one answer per call. removeFirst would throw on a fifth call, so the wait
        // must end at Signed.
        val answers = ArrayDeque(listOf(null, null, WaitAnswer.Waiting, WaitAnswer.Signed("t", "{}")))
        val api = object : DeviceApi {
            override suspend fun hello(key: String, platform: String, model: String, app: String) = null
            override suspend fun waitFor(key: String) = answers.removeFirst()
            override suspend fun playing(token: String, key: String, what: String, start: Boolean) = null
            override suspend fun stopped(token: String, key: String) {}
            override suspend fun syncGet(token: String, v: Long) = null
            override suspend fun syncPost(token: String, v: Long, changes: SyncChanges, first: Boolean) = null
        }
        val pauses = ArrayList<Long>()
        var signed: String? = null
        runBlocking {
            // The pause lambda records each pause instead of sleeping, so the test runs at once.
            SignInWaiter(api, { "k" }, { true }, { pauses += it }).run { signed = it.token; true }
        }
        // The final Signed answer adds no pause.
        assertEquals(listOf(6_000L, 12_000L, 3_000L), pauses)
        assertEquals("t", signed)
    }
}
