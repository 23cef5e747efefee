/*
 * UI tests drive the LiveScreen tab, TvGuide and AdultPrompt against LiveRig's shared session and
 * player and the Stubs catalog. They pick groups, move and confirm by key, search, click and
 * double-click channels, and set a reminder from the guide. They also replay catch-up from a past
 * day and from the guide grid, and unlock the adult group with the pin. The tests share session
 * state such as favourites, reminders, pin and navigation stack. Several of them reset what they
 * touch before or after.
 */
package com.zalrizo.desktop.live

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Xtream
import com.zalrizo.desktop.stubs.Stubs
import com.zalrizo.desktop.ui.AdultPrompt
import com.zalrizo.desktop.ui.LiveScreen
import com.zalrizo.desktop.ui.TvGuide
import com.zalrizo.desktop.ui.catchupUrlOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Live TV tab as the shell shows it, against the stand-ins' catalog. */
@OptIn(ExperimentalTestApi::class)
class LiveScreenTest {
    private val session = LiveRig.session
    private val player = LiveRig.player
    /**
     * Flips to true when LiveScreen asks for full screen; the double-click test waits on it.
     */
    private val full = mutableStateOf(false)

    private fun androidx.compose.ui.test.ComposeUiTest.show() {
        setContent { LiveScreen(session, player, false) { full.value = true } }
    }

    @Test
    fun pickingAGroupListsItsChannels() = runComposeUiTest {
        show()
        onNodeWithText("Kids").performClick()
        waitForText("Cartoon Corner")
        // "Sports One" belongs to another group, so the Kids list must not show it.
        assertTrue(onAllNodes(hasText("Sports One", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun enterPlaysTheFirstChannelOfAGroupPickedAfterMovingDownAnother() = runComposeUiTest {
        // Stopping first means an earlier test's playback cannot satisfy the wait on playingKey.
        player.stop()
        show()
        onNodeWithText("All").performClick()
        waitForText("Little Science")
        // The selection moves five rows down in All. After switching to Kids, Enter must play the
        // Kids group's first channel, 301, not a row carried over from All.
        onRoot().performKeyInput { repeat(5) { pressKey(Key.DirectionDown) } }
        onNodeWithText("Kids").performClick()
        waitForText("Cartoon Corner")
        onRoot().performKeyInput { pressKey(Key.Enter) }
        waitUntil(timeoutMillis = 10_000) { player.playingKey == "l301" }
    }

    @Test
    fun searchFindsAChannelAndSaysWhenNothingMatches() = runComposeUiTest {
        show()
        // The search box is found as the node that accepts text input.
        onNode(hasSetTextAction()).performTextInput("business")
        waitForText("Business Live")
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("zzz")
        waitForText("No channel matches your search.")
    }

    @Test
    fun aClickPlaysTheChannelInThePreviewAndADoubleClickGoesFullScreen() = runComposeUiTest {
        show()
        onNodeWithText("Kids").performClick()
        waitForText("Little Science")
        // The name can match more than one node, so the first is taken.
        onAllNodes(hasText("Little Science", substring = true)).onFirst().performClick()
        // A single click plays the channel in the preview under key l302.
        waitUntil(timeoutMillis = 10_000) { player.playingKey == "l302" }
        assertEquals(Stubs.cred.liveUrl(302), LiveRig.playedUrl())
        // A double click on the same row requests full screen.
        onAllNodes(hasText("Little Science", substring = true)).onFirst().performMouseInput { doubleClick() }
        waitUntil(timeoutMillis = 5_000) { full.value }
    }

    @Test
    fun eachRowShowsWhatIsOnNowFromTheGuide() = runComposeUiTest {
        show()
        onNodeWithText("Kids").performClick()
        // The current programme for 301, fetched straight from the provider, is the title the row
        // must show.
        val now = runBlocking { Xtream.shortEpg(Stubs.cred, 301, 1) }.first()
        waitForText(now.title)
        // The row also shows how much of the programme is left.
        waitForText(" left")
    }

    @Test
    fun aReminderIsSetFromTheGuideAndFiresWhenTheProgrammeStarts() = runComposeUiTest {
        player.stop()
        // Of the three entries, index 1 is the programme after the one on now.
        val next = runBlocking { Xtream.shortEpg(Stubs.cred, 301, 3) }[1]
        // Any reminder left on channel 301 is cleared, so the click sets one rather than removing
        // it.
        if (session.hasReminder(301, next.start)) session.reminders.filter { it.channel == 301 }.forEach { session.removeReminder(it.key) }
        show()
        onNodeWithText("Kids").performClick()
        waitForText(next.title)
        // The first line with that title is the guide's next programme.
        onAllNodes(hasText(next.title)).onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { session.hasReminder(301, next.start) }
        // Checking one second after the programme's start fires the reminder, and reminderNow
        // names its channel.
        session.checkReminders(next.start + 1)
        assertEquals(301, session.reminderNow?.channel)
    }

    @Test
    fun aPastDayOfCatchUpReplaysAProgrammeFromTheProvider() = runComposeUiTest {
        show()
        onNodeWithText("Kids").performClick()
        waitForText("Cartoon Corner")
        // More than one node reads "Catch-up"; the test takes the last.
        onAllNodes(hasText("Catch-up")).onLast().performClick()
        waitForText("TODAY")
        // The second day tab is yesterday, whose programmes have all ended.
        onNodeWithText(java.time.LocalDate.now().minusDays(1).dayOfMonth.toString()).performClick()
        // Catch-up tables load asynchronously, so the test waits until channel 301's table is
        // present.
        waitUntil(timeoutMillis = 15_000) { CatchupTables.of(301) != null }
        waitForText("Play")
        onNodeWithText("Play").performClick()
        // Play pushes a Route.Play onto the session's stack.
        waitUntil(timeoutMillis = 10_000) { session.stack.lastOrNull() is Route.Play }
        val r = session.stack.last() as Route.Play
        assertEquals("catchup", r.kind)
        val url = assertNotNull(catchupUrlOf(Stubs.cred, r.id))
        assertTrue("/timeshift/" in url)
        // The Stubs server answers the timeshift URL with 200.
        assertEquals(200, Stubs.fetch(url).first)
        // Popping the Play route leaves later tests on the tab.
        session.back()
    }

    @Test
    fun theGuideGridShowsProgrammesAndReplaysAPastOne() = runComposeUiTest {
        val live = session.liveData!!
        val news = live.byCat.getValue("1")
        var replay: Triple<Int, Int, Long>? = null
        // The replay callback records the channel id, the catch-up copy's id and the programme's
        // end. live::catchupOf supplies the catch-up copy.
        setContent { TvGuide(session, news, null, {}, { c, cu, e -> replay = Triple(c.id, cu.id, e.stop) }, live::catchupOf) }
        val now = runBlocking { Xtream.shortEpg(Stubs.cred, 101, 1) }.first()
        waitForText(now.title)
        // Two hours back, so past programmes are in view whatever the time of day.
        repeat(2) { onNodeWithText("Earlier").performClick() }
        // "↺" marks the programmes that can be replayed.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("↺", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText("↺", substring = true)).onFirst().performClick()
        waitUntil(timeoutMillis = 5_000) { replay != null }
        // The replayed programme must already have ended.
        assertTrue(replay!!.third <= System.currentTimeMillis() / 1000)
    }

    @Test
    fun theAdultGroupAsksForThePin() = runComposeUiTest {
        // With a pin set, adult content must be unlocked; finally clears the pin and any open
        // question.
        session.setPin("4321")
        try {
            // The Box draws AdultPrompt over the screen, so its question can be found.
            setContent { Box { LiveScreen(session, player, false) {}; AdultPrompt(session) } }
            // The loaded live data must show adult as hidden before the adult group is tapped.
            waitUntil(timeoutMillis = 10_000) { session.liveData?.adultShown == false }
            onNodeWithText("For adults").performClick()
            // Tapping the adult group raises the question held in adultAsk.
            waitUntil(timeoutMillis = 5_000) { session.adultAsk != null }
            // A tap on the question itself, not the backdrop, leaves it asked.
            onNodeWithText("Show adult content?").performClick()
            waitForIdle()
            assertNotNull(session.adultAsk)
            // The wrong pin is tried first and fails; only then does the right pin unlock.
            assertTrue(!session.unlockAdult("0000") && session.unlockAdult("4321"))
        } finally { session.adultAsk = null; session.setPin(null) }
    }
}
