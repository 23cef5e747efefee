/*
 * Tests that Prefs writes through to the "sp" JSON file and that signOut clears the sign-in but
 * keeps favourites. Also checks hashPin's fixed output, and that Server.account raises a
 * ServerError with signedOut false when the backend address has no listener.
 */
package com.zalrizo.desktop.data

import com.zalrizo.desktop.Context
import com.zalrizo.desktop.SharedPreferences
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class PrefsAndServerTest {
    @Test
    fun prefsReachTheFileAndSignOutKeepsAllButTheSignIn() {
        val sp = Context.app.getSharedPreferences("sp", 0)
        val keys = listOf("token", "account", "favs", "playedFilms")
        // The four keys are saved first and written back in finally, so the shared store is left
        // as other tests found it.
        val saved = keys.associateWith { sp.getString(it, null) }
        try {
            val p = Prefs(Context.app)
            p.token = "tok"; p.accountJson = "{}"; p.favs = listOf(3, 1, 2)
            // Playing 5 a second time adds nothing: the stored list is "5,7", in first-seen order.
            p.played(true, 5); p.played(true, 7); p.played(true, 5)
            // A fresh SharedPreferences on the file shows the values reached disk, not just
            // memory.
            val file = SharedPreferences(File(Context.app.filesDir, "sp.json"))
            // Favourites are stored comma-joined in the order they were given, not sorted.
            assertEquals(listOf("tok", "{}", "3,1,2", "5,7"), keys.map { file.getString(it, null) })
            p.signOut()
            assertNull(p.token)
            assertEquals(listOf(3, 1, 2), p.favs)
        } finally {
            sp.edit().apply { saved.forEach { (k, v) -> putString(k, v) } }.apply()
        }
    }

    @Test
    fun pinHashIsTheSaltedShaCutTo24() {
        // The expected value is 24 hex characters. Any change to the salt or the cut length
        // changes it.
        assertEquals("38a41304beae328881ca20d0", hashPin("1234"))
    }

    @Test
    fun backendWithNoAnswerGivesAServerError() {
        val port = ServerSocket(0).use { it.localPort }
        val was = System.getProperty("sp.api")
        // The sp.api property points the backend at a port that is already closed.
        System.setProperty("sp.api", "http://127.0.0.1:$port/api/app/")
        try {
            val e = assertFailsWith<ServerError> { runBlocking { Server.account("t") } }
            // A connection failure is a server error that does not sign the user out.
            assertEquals(false, e.signedOut)
        } finally {
            // The earlier property value is restored, or the property is cleared if there was
            // none.
            if (was == null) System.clearProperty("sp.api") else System.setProperty("sp.api", was)
        }
    }
}
