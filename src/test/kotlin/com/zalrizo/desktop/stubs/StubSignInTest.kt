/*
 * Checks the sign-in paths against the Stubs backend directly. Config and login go through Server,
 * and the provider line is checked through Xtream. Wrong inputs must be refused. The phone flow
 * runs hello, approve and wait, and SignInWaiter runs until its callback gets a Signed answer
 * carrying a token and account JSON.
 */
package com.zalrizo.desktop.stubs

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Http
import com.zalrizo.desktop.data.HttpDeviceApi
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ServerError
import com.zalrizo.desktop.data.SignInWaiter
import com.zalrizo.desktop.data.WaitAnswer
import com.zalrizo.desktop.data.Xtream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject

class StubSignInTest {
    @Test
    fun signInWithUserAndPasswordGivesTheLine() = runBlocking {
        val p = Stubs.provider
        // The config's main server is the Stubs provider, the same server the login's line points
        // to.
        assertEquals(p, Server.config()!!.main)
        val (token, account) = Server.login(Stubs.USER, Stubs.PASS)!!
        assertEquals(p, account.line.server)
        assertEquals(Stubs.USER, Server.account(token)!!.account)
        // The line's server, username and password together reach the provider.
        assertTrue(Xtream.ping(Cred(account.line.server, account.line.username, account.line.password)))
    }

    @Test
    fun wrongPasswordAndAppCodeAreRefused() = runBlocking {
        // A wrong password fails Xtream.check and Server.login alike.
        assertFalse(Xtream.check(Cred(Stubs.provider, Stubs.USER, "wrong")).first)
        assertFailsWith<ServerError> { Server.login(Stubs.USER, "wrong") }
        assertFailsWith<ServerError> { Server.activate("1234-5678") }
        // Only the unknown-token refusal is checked for signedOut, and it must be set.
        assertTrue(assertFailsWith<ServerError> { Server.account("no-such-token") }.signedOut)
    }

    @Test
    fun phoneSignInThroughHelloApproveWait() = runBlocking {
        val key = "c".repeat(64)
        val page = "${Stubs.backend}/tv/"
        // The key has not been announced, so waitFor answers Unknown. After hello it answers
        // Waiting.
        assertEquals(WaitAnswer.Unknown, HttpDeviceApi.waitFor(key))
        val id = HttpDeviceApi.hello(key, "windows", "Windows PC", "1.0.0")!!
        assertEquals(WaitAnswer.Waiting, HttpDeviceApi.waitFor(key))
        // The phone approves the App ID on the stand-in's page.
        val form = FormBody.Builder().add("username", Stubs.USER).add("password", Stubs.PASS).build()
        Http.client.newCall(Request.Builder().url(page + id).post(form).build()).execute().close()
        var signed: WaitAnswer.Signed? = null
        withTimeout(10_000) {
            // The callback stores the Signed answer and returns true, which ends the run. The
            // second lambda says hello again with the same key.
            SignInWaiter(HttpDeviceApi, { key }, { HttpDeviceApi.hello(key, "windows", "Windows PC", "1.0.0") != null },
                pause = { delay(50) }).run { signed = it; true }
        }
        // Both the account JSON and the token name the user.
        assertEquals(Stubs.USER, Server.parseAccount(JSONObject(signed!!.accountJson)).account)
        assertEquals(Stubs.USER, Server.account(signed!!.token)!!.account)
    }
}
