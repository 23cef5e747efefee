/*
 * UI tests run LiveFull over a channel that watchChannel has already tuned, using LiveRig's shared
 * signed-in session and real player. Tuning and loading are asynchronous, so each step waits on
 * player.playingKey or on text appearing. The tests cover zapping by arrow keys, tuning a typed
 * number and going back with Backspace, and favouriting from the bar and finding the channel under
 * Favourites. They also check that the start-over button yields a catch-up route whose URL the
 * Stubs provider serves.
 */
package com.zalrizo.desktop.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.data.Xtream
import com.zalrizo.desktop.stubs.Stubs
import com.zalrizo.desktop.ui.LiveFull
import com.zalrizo.desktop.ui.LiveScreen
import com.zalrizo.desktop.ui.catchupUrlOf
import com.zalrizo.desktop.ui.watchChannel
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Full-screen live as the shell opens it over a playing channel. */
@OptIn(ExperimentalTestApi::class)
class LiveFullTest {
    private val session = LiveRig.session
    private val player = LiveRig.player
    /**
     * A getter, so each use reads the session's current live data for group "1".
     */
    private val news get() = session.liveData!!.byCat.getValue("1")

    @Test
    fun keysZapUpAndDownTuneATypedNumberAndGoBack() = runComposeUiTest {
        watchChannel(session, player, news[0], news)
        setContent { LiveFull(session, player, onLeave = {}) }
        waitForText("World News")
        onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        // A live channel's playing key is "l" followed by its id.
        waitUntil(timeoutMillis = 5_000) { player.playingKey == "l${news[1].id}" }
        // The URL given to libmpv must be the provider's live URL for that channel.
        assertEquals(Stubs.cred.liveUrl(news[1].id), LiveRig.playedUrl())
        onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        waitUntil(timeoutMillis = 5_000) { player.playingKey == "l${news[0].id}" }
        // Channel 20 is in another group: typed and committed with Enter.
        onRoot().performKeyInput { pressKey(Key.Two); pressKey(Key.Zero); pressKey(Key.Enter) }
        // The expected key shows number 20 resolving to channel id 301 in the Stubs catalog.
        waitUntil(timeoutMillis = 5_000) { player.playingKey == "l301" }
        onRoot().performKeyInput { pressKey(Key.Backspace) }
        // Backspace returns to the channel played before the typed jump, news[0].
        waitUntil(timeoutMillis = 5_000) { player.playingKey == "l${news[0].id}" }
    }

    @Test
    fun aFavouriteFromTheBarIsListedUnderFavourites() = runComposeUiTest {
        val c = news[2]
        // The channel is removed from favourites first, so the click adds it whatever an earlier
        // test left.
        if (c.id in session.favs) session.toggleFav(c.id)
        watchChannel(session, player, c, news)
        var screen by mutableStateOf(0)
        // One composition swaps LiveFull for LiveScreen when screen changes, as onLeave would.
        setContent { if (screen == 0) LiveFull(session, player, onLeave = { screen = 1 }) else LiveScreen(session, player, false) {} }
        waitForText("Favourite")
        onNodeWithText("Favourite").performClick()
        waitUntil(timeoutMillis = 5_000) { c.id in session.favs }
        // The test switches screens directly rather than through onLeave.
        screen = 1
        onNodeWithText("Favourites").performClick()
        waitForText("City News")
    }

    @Test
    fun watchFromTheStartOpensTheCatchUpOfTheProgrammeOnNow() = runComposeUiTest {
        // Start over is offered once a programme is two minutes old: a channel whose programme is.
        val now = System.currentTimeMillis() / 1000
        // Takes the first catch-up channel whose current programme started over 180 s ago and runs
        // at least 60 s more. That is clear of the two-minute rule and will not end during the
        // test.
        val c = session.liveData!!.catchup.first { c ->
            runBlocking { Xtream.shortEpg(Stubs.cred, c.id, 1) }.first().let { it.start < now - 180 && it.stop > now + 60 }
        }
        watchChannel(session, player, c, news)
        var route: Route.Play? = null
        // onStartOver captures the route instead of navigating.
        setContent { LiveFull(session, player, onLeave = {}, onStartOver = { route = it }) }
        waitForText("Watch from the start")
        onNodeWithText("Watch from the start").performClick()
        val r = assertNotNull(route)
        // A catch-up route key starts with "c", then the channel id, then "@".
        assertTrue(r.key.startsWith("c${c.id}@"))
        // The route id must turn into a URL that the Stubs server answers with 200.
        assertEquals(200, Stubs.fetch(assertNotNull(catchupUrlOf(Stubs.cred, r.id))).first)
    }
}
