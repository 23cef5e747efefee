/*
 * Drives the films and series screens in composed UI tests over the same LiveRig session and
 * player that the Live TV tests sign in. Each test sets content, waits for catalog text, clicks or
 * types as a user would, then checks the session's stack, progress, lists and searches, or the
 * player's key and position. Because every test reads that one session and player, most start with
 * leaveAll so no page or playback is carried over. Waits on playback go through until, which polls
 * the player on every check so its state is current when the condition reads it.
 */
package com.zalrizo.desktop.cine

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.runComposeUiTest
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.live.LiveRig
import com.zalrizo.desktop.live.waitForText
import com.zalrizo.desktop.data.Art
import com.zalrizo.desktop.play.Previews
import com.zalrizo.desktop.ui.CineBrowseScreen
import com.zalrizo.desktop.ui.CineHomeScreen
import com.zalrizo.desktop.ui.CineMoviePage
import com.zalrizo.desktop.ui.CineSearchScreen
import com.zalrizo.desktop.ui.CineShowPage
import com.zalrizo.desktop.ui.FilmPlayer
import com.zalrizo.desktop.ui.HoverCardHost
import com.zalrizo.desktop.ui.TestMode
import com.zalrizo.desktop.ui.MyListScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The films and series screens as the shell shows them, over the session and player that the Live TV tests sign in. */
@OptIn(ExperimentalTestApi::class)
class CineTest {
    /**
     * Waits up to a minute for both catalogs, pushing pending snapshot changes out before each 100
     * ms recheck; if they never load, the timeout throws and the test class can't be built.
     */
    private val s: Session = LiveRig.session.also { s ->
        runBlocking { withTimeout(60_000) { while (s.moviesData == null || s.showsData == null) { Snapshot.sendApplyNotifications(); delay(100) } } }
        // The stand-in's backdrops would cover the cards' titles: the cards show their title tiles.
        s.moviesData!!.items.forEach { Art.put(it.id, false, "") }
        // Series ids are registered with true and films with false, before any card is drawn.
        s.showsData!!.items.forEach { Art.put(it.id, true, "") }
    }
    private val player = LiveRig.player

    /**
     * Looks once without waiting, so it only makes sense inside a waitUntil condition; any node
     * containing the text counts.
     */
    private fun ComposeUiTest.has(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The page on top of the stack, or [root]; a film route plays in the film player as the shell shows it. */
    @androidx.compose.runtime.Composable
    private fun Shown(root: @androidx.compose.runtime.Composable () -> Unit) {
        // The Box lets the hover card host overlay whichever page is shown.
        Box {
            // A Play route opens the shared player in FilmPlayer; any other route, or an empty
            // stack, falls through to root.
            when (val top = s.stack.lastOrNull()) {
                is Route.Play -> FilmPlayer(s, player, top, false) {}
                is Route.Movie -> CineMoviePage(s, top.id)
                is Route.Show -> CineShowPage(s, top.id)
                else -> root()
            }
            // Drawn after the page, so hover cards sit above it.
            HoverCardHost(s)
        }
    }

    /** Polls the player as the program's watchdog does, until [ok]. */
    private fun ComposeUiTest.until(secs: Int = 30, ok: () -> Boolean) = try {
        // waitUntil reruns this block until it is true or the time runs out; polling first
        // refreshes playingKey, position and error before ok reads them.
        waitUntil(timeoutMillis = secs * 1000L) { player.poll(); ok() }
    } catch (e: Throwable) {
        // On timeout the failure carries the stack, the player's key, position and error and the
        // preview's key, so a stuck wait shows how far playback got.
        throw AssertionError("stack ${s.stack}, playing ${player.playingKey} at ${player.position} error ${player.error}, preview ${Previews.player?.key}", e)
    }

    /**
     * Calls back until it returns false, then stops the player, so the test starts from the root
     * with nothing playing.
     */
    private fun leaveAll() { while (s.back()) Unit; player.stop() }

    @Test fun homeShowsRowsFromTheCatalog() = runComposeUiTest {
        setContent { CineHomeScreen(s) {} }
        // Home loads its rows lazily, so the list is scrolled to the item keyed top before any
        // text is looked for.
        scrollTo("top")
        waitForText("Top 10 films this week")
        waitForText("The Last Harbour")
    }

    /** Scrolls the page's list to the item [key] once the page has it. */
    private fun ComposeUiTest.scrollTo(key: String) = waitUntil(timeoutMillis = 20_000) {
        // performScrollToKey throws while the list doesn't have the key yet, so the attempt
        // repeats until it succeeds or 20 seconds pass.
        runCatching { onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(key) }.isSuccess
    }

    /** Scrolls the browse list down to its filter bar and grid. */
    private fun ComposeUiTest.toGrid() = scrollTo("filters")

    @Test fun browseFiltersByCategoryAndYearSortsAndClears() = runComposeUiTest {
        setContent { CineBrowseScreen(s, false) }
        toGrid()
        waitForText("Category")
        onNodeWithText("Category").performClick()
        onNodeWithText("Comedy").performClick()
        // Both comedies must be listed once the category filter applies.
        waitForText("Cousins At Sea"); waitForText("The Cake Contest")
        // Top rated puts The Cake Contest (7.0) before Cousins At Sea (6.1), the grid's lowest row.
        onNodeWithText("Newest added").performClick()
        onNodeWithText("Top rated").performClick()
        waitForText("Top rated")
        // Of all nodes holding t, takes the one lowest on screen and returns its left edge, so a
        // smaller value means earlier in that row.
        fun left(t: String) = onAllNodesWithText(t, substring = true).fetchSemanticsNodes().maxBy { it.boundsInRoot.top }.boundsInRoot.left
        waitUntil(timeoutMillis = 5_000) { left("The Cake Contest") < left("Cousins At Sea") }
        // No comedy came out in 2021: the empty state, then Clear brings every film back.
        onNodeWithText("Year").performClick()
        onNodeWithText("2021").performClick()
        waitForText("Nothing found")
        // Clear can match more than one node; the first is clicked.
        onAllNodesWithText("Clear", substring = true).onFirst().performClick()
        // Passes only once the empty state is gone and The Last Harbour is listed again.
        waitUntil(timeoutMillis = 5_000) { !has("Nothing found") && has("The Last Harbour") }
    }

    @Test fun aMoviePlaysFromItsPageAndResumesWhereItStopped() = runComposeUiTest {
        leaveAll()
        // Opening the route before setContent makes Shown draw the movie page from the start.
        s.open(Route.Movie(1001))
        setContent { Shown {} }
        waitForText("The Last Harbour")
        // The button reads Play or Resume depending on progress saved earlier, so either one is
        // accepted.
        onAllNodes(hasText("Play") or hasText("Resume")).onFirst().performClick()
        // Waits for film 1001 to be playing with a position of at least 1000.
        until { player.playingKey == "m1001" && player.position >= 1000 }
        // Pausing holds the position still, so the value read next can be compared with what back
        // saves.
        if (player.playing) player.toggle()
        // The played URL must be a movie URL on the signed-in server.
        assertTrue(LiveRig.playedUrl()!!.startsWith(s.cred!!.server + "/movie/"), LiveRig.playedUrl())
        val at = player.position
        s.back()   // leaving the player saves where it stopped
        waitForText("Resume")
        assertTrue(s.progressOf("m1001")!!.pos >= at)
        onNodeWithText("Resume").performClick()
        val r = s.stack.last() as Route.Play
        // Resume pushes a Play route whose resume offset equals the saved position.
        assertEquals(s.progressOf("m1001")!!.pos, r.resumeMs)
        leaveAll()
    }

    /** Over the video surface the film controls are drawn in a popup, the one layer above it. */
    @Test fun theFilmControlsAreInAPopupOverTheVideo() = runComposeUiTest {
        leaveAll()
        s.open(Route.Movie(1001))
        // With inline off the controls are drawn as the program draws them; the finally turns it
        // back on, even if the wait fails, so later tests keep the inline layout.
        TestMode.inline = false
        try {
            setContent { Shown {} }
            waitForText("The Last Harbour")
            onAllNodes(hasText("Play") or hasText("Resume")).onFirst().performClick()
            waitUntil(timeoutMillis = 10_000) {
                // Only an Audio & subtitles node that has a popup among its ancestors counts.
                onAllNodes(hasText("Audio & subtitles") and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty()
            }
        } finally { TestMode.inline = true; leaveAll() }
    }

    @Test fun anEpisodeOfSeasonTwoPlaysThenTheNext() = runComposeUiTest {
        leaveAll()
        s.open(Route.Show(501))
        setContent { Shown {} }
        waitForText("Season 2")
        // The episode list shows one season at a time, so the Season 2 tab is picked before its
        // episodes can be found.
        onNodeWithText("Season 2").performClick()
        waitForText("After")
        onAllNodesWithText("After", substring = true).onFirst().performClick()
        // The pause and URL check need episode e5021 both playing and ready.
        until { player.playingKey == "e5021" && player.ready }
        if (player.playing) player.toggle()
        assertTrue(LiveRig.playedUrl()!!.contains("/series/"), LiveRig.playedUrl())
        waitForText("Next episode")
        // Next episode must move playback on to e5022.
        onNodeWithText("Next episode").performClick()
        until { player.playingKey == "e5022" }
        // The player's episode list: a click on a card plays that episode.
        onNodeWithText("Episodes").performClick()
        // That episode card's description leads back to e5021.
        onNodeWithText("The town rebuilds.", substring = true).performClick()
        until { player.playingKey == "e5021" }
        leaveAll()
    }

    @Test fun searchFindsATitleAChannelAndSaysWhenNothingMatches() = runComposeUiTest {
        leaveAll()
        var watched = false
        // The screen's watch callback sets watched, so the test can tell the channel was started
        // through it.
        setContent { Shown { CineSearchScreen(s, player) { watched = true } } }
        // Typing is useless before the search index is built from the catalogs.
        until { s.searchIndex != null }
        val box = onAllNodes(hasSetTextAction()).onFirst()
        box.performTextInput("harbour")
        // harbour matches one film and one series, shown as the tab counts.
        waitForText("Films · 1"); waitForText("Series · 1")
        waitForText("The Last Harbour")
        // A channel: the tab moves to Channels, and a row starts the channel live.
        box.performTextReplacement("world news")
        waitForText("Channels · 1")
        onAllNodesWithText("Watch", substring = true).onFirst().performClick()
        // A live channel's key starts with l; both the player and the callback must show the
        // channel was started.
        until { player.playingKey?.startsWith("l") == true && watched }
        // The channel query must be kept in the search history.
        assertTrue("world news" in s.searches)
        box.performTextReplacement("zzqx")
        waitForText("did not have any matches")
        leaveAll()
    }

    @Test fun addedToMyListFromTheCardMenu() = runComposeUiTest {
        leaveAll()
        // Makes sure film 1005 starts off the list, since the menu would offer removal for a
        // listed film.
        if (1005 in s.myMovies) s.toggleMyMovie(1005)
        // mine swaps the root from browse to My List without a new setContent.
        var mine by mutableStateOf(false)
        setContent { Shown { if (mine) MyListScreen(s, player, {}, {}) else CineBrowseScreen(s, false) } }
        toGrid()
        waitForText("Deep Blue Valley")
        onAllNodesWithText("Deep Blue Valley", substring = true).onFirst().performMouseInput {
            // A right click on the card opens its menu.
            rightClick()
        }
        waitForText("Add to My List")
        onNodeWithText("Add to My List").performClick()
        mine = true
        waitForText("My List")
        waitForText("Deep Blue Valley")
        // The list shown and the session must both hold film 1005.
        assertTrue(1005 in s.myMovies)
    }

    @Test fun theHoverPreviewAsksForTheTitlesStream() = runComposeUiTest {
        leaveAll()
        Previews.enabled = true
        // Previews are turned on and every request is allowed, so the hover alone decides whether
        // one starts.
        Previews.allowed = { true }
        setContent { Shown { CineBrowseScreen(s, false) } }
        toGrid()
        waitForText("Deep Blue Valley")
        // Entering the card and moving to its center counts as hovering over it.
        onAllNodesWithText("Deep Blue Valley", substring = true).onFirst().performMouseInput { enter(center); moveTo(center) }
        // Passes when the preview player holds film 1005's key and an owner is set.
        until(20) { Previews.player?.key == "m1005" && Previews.owner != null }
        // Stops all previews before the test ends.
        Previews.stopAll()
    }
}
