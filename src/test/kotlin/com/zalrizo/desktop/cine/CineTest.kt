package com.zalrizo.desktop.cine

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.Stage
import com.zalrizo.desktop.stubs.Stubs
import com.zalrizo.desktop.ui.CineHomeScreen
import kotlin.test.Test
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The films and series screens as the shell shows them, over a Session signed in to the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class CineTest {
    init { Stubs.provider }

    /** Signed in with the stand-in's account, with the film and series lists loaded. */
    private fun ready(): Session = runBlocking {
        val s = Session(Context.app).also { it.start() }
        if (s.prefs.token == null) s.login(Stubs.USER, Stubs.PASS)
        withTimeout(30_000) {
            while (!(s.stage == Stage.Ready && s.moviesData != null && s.showsData != null)) {
                Snapshot.sendApplyNotifications(); delay(50)
            }
        }
        s
    }

    @Test fun homeShowsRowsFromTheCatalog() = runComposeUiTest {
        val s = ready()
        setContent { CineHomeScreen(s) {} }
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Top 10 films this week").fetchSemanticsNodes().isNotEmpty() }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("The Last Harbour").fetchSemanticsNodes().isNotEmpty() }
    }
}
