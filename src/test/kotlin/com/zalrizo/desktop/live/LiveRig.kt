package com.zalrizo.desktop.live

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.play.Player
import com.zalrizo.desktop.play.PlayerTest
import com.zalrizo.desktop.stubs.Stubs
import com.zalrizo.desktop.ui.TestMode
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** One session signed in to the stand-ins, with its live lists loaded, and one real player, shared by the Live TV tests. */
object LiveRig {
    val session: Session
    val player: Player

    init {
        // Reading these members runs their set-up, before any session starts.
        PlayerTest.clip          // links libmpv where MpvLib looks for it
        Stubs.USER               // starts the stand-ins and points the program at them
        TestMode.inline = true   // overlays drawn in place, as a headless test can see them
        // A data folder kept from an earlier run names the stand-ins' earlier ports: start signed out.
        Prefs(Context.app).apply { token = null; accountJson = null; configJson = null; lastServer = null }
        // start() runs before login, so the session's list watcher is in place when the lists
        // arrive.
        session = Session(Context.app).apply { start() }
        runBlocking {
            session.login(Stubs.USER, Stubs.PASS)
            // No window runs here to hand state changes on, so the wait does it for the session's list watcher.
            withTimeout(60_000) { while (session.liveData == null || session.cred?.server != Stubs.provider) { Snapshot.sendApplyNotifications(); delay(100) } }
        }
        // Made after the lists load, so every test starts with a player already in place.
        player = Player()
    }

    /** The URL that the player handed to libmpv (its playlist takes it at once; "path" only once it opens). */
    fun playedUrl(): String? = player.prop("playlist/0/filename")
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, secs: Int = 20) =
    waitUntil(timeoutMillis = secs * 1000L) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
