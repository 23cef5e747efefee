package com.zalrizo.desktop.shell

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import com.zalrizo.desktop.AppKeyFilter
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.Stage
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.play.Player
import com.zalrizo.desktop.play.PlayerTest
import com.zalrizo.desktop.stubs.Stubs
import com.zalrizo.desktop.ui.AppRoot
import com.zalrizo.desktop.ui.TestMode
import kotlinx.coroutines.runBlocking

/** One real player for the shell tests (libmpv linked as the play tests do). */
private val player: Player by lazy { PlayerTest.clip; TestMode.inline = true; Player() }

/** The sessions the shell tests start: signed out after each test, so no sync loop outlives it. */
private val started = ArrayList<Session>()

/**
 * Cleared so a later call does not sign the same sessions out again.
 */
fun signOutAll() { started.forEach(Session::signOut); started.clear() }

/** The program as main() joins it: a started Session on the data folder, signed out (or signed in
 *  with the stand-in's account), in AppRoot under a window-wide key filter. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.app(signedIn: Boolean = false): Session {
    // Reading Stubs.USER runs Stubs' initialisation before the prefs are cleared.
    Stubs.USER
    // Earlier runs had other ports, so the saved server choice and config are stale.
    Prefs(Context.app).run { signOut(); lastServer = null; configJson = null }
    val s = Session(Context.app).also { it.start(); started += it }
    // Signed in before setContent, so AppRoot first draws the signed-in state.
    if (signedIn) runBlocking { s.login(Stubs.USER, Stubs.PASS) }
    val p = player
    setContent {
        val f = remember { FocusRequester() }
        // The key filter sits on the outer focusable box, so it sees keys before AppRoot does.
        Box(Modifier.onPreviewKeyEvent(AppKeyFilter).focusRequester(f).focusable()) { AppRoot(s, p) }
        // Focus is requested in an effect, once the requester is attached.
        LaunchedEffect(Unit) { f.requestFocus() }
    }
    if (signedIn) waitUntil(timeoutMillis = 60_000) { s.stage == Stage.Ready && s.moviesData != null }
    return s
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shows(text: String) =
    waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Signed in, past the profile picker, on the shell's Home tab. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.shell(): Session = app(signedIn = true).also { s ->
    if (s.pickingProfile) s.chooseProfile(s.profiles[0])
    // Set even when no picker was open, so Home shows either way.
    s.pickingProfile = false
    waitForIdle()
}
