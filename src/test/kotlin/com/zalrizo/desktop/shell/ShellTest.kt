/*
 * Drives the whole shell through AppRoot in a 1600 by 1000 desktop window. app() and shell() give
 * a started, signed-in Session, and shows() waits for text to appear. Tests act through clicks,
 * key presses and typing, then check either on-screen text or the Session's fields. Some tests set
 * Session state directly, either to reach a screen or to undo their changes for later runs.
 * signOutAll signs every started Session out after each test.
 */
package com.zalrizo.desktop.shell

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.withKeyDown
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Session
import kotlin.test.AfterTest
import kotlin.test.Test

/** The shell through AppRoot, signed in to the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class ShellTest {
    @AfterTest fun signOut() = signOutAll()

    @Test
    fun pickAddAndPinLockAProfile() = runDesktopComposeUiTest(1600, 1000) {
        val s = app(signedIn = true)
        // Keeps only the first profile, so the picker lists just that one and the new Kim.
        s.profiles.drop(1).forEach(s::removeProfile)
        s.setPin("1234")
        // Opens the profile picker directly instead of through the UI.
        s.pickingProfile = true
        onNodeWithText("Add").performClick()
        onAllNodes(hasSetTextAction())[0].performTextInput("Kim")
        onNodeWithText("Lock with the parental PIN").performClick()
        onNodeWithText("Save").performClick()
        onNodeWithText("Kim").performClick()
        // Opening a locked profile asks for the PIN in the first text field. 0000 is wrong and
        // brings up the error.
        onAllNodes(hasSetTextAction())[0].performTextInput("0000")
        onNodeWithText("Open").performClick()
        shows("That PIN is not right.")
        onAllNodes(hasSetTextAction())[0].performTextInput("1234")
        onNodeWithText("Open").performClick()
        // The right PIN closes the picker with Kim chosen.
        waitUntil(timeoutMillis = 5_000) { !s.pickingProfile && s.profile.name == "Kim" }
        // A profile that is not locked opens at once.
        s.pickingProfile = true
        onNodeWithText(s.profiles[0].name).performClick()
        waitUntil(timeoutMillis = 5_000) { !s.pickingProfile && s.profile == s.profiles[0] }
        // Removes Kim and the PIN so later tests see neither.
        s.removeProfile(s.profiles.first { it.name == "Kim" }); s.setPin(null)
    }

    @Test
    fun tabsByMouseAndKeys() = runDesktopComposeUiTest(1600, 1000) {
        shell()
        onNodeWithText("Live TV").performClick()
        shows("Search channels")
        // Backspace goes back from Live TV to Home, where the top films list shows.
        onRoot().performKeyInput { pressKey(Key.Backspace) }
        shows("Top 10 films this week")
        // Ctrl+F opens search.
        onRoot().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.F) } }
        shows("What do you want to watch?")
    }

    @Test
    fun theShortcutsOverlayOpensWithF1AndClosesOnAClick() = runDesktopComposeUiTest(1600, 1000) {
        shell()
        onRoot().performKeyInput { pressKey(Key.F1) }
        shows("Keyboard shortcuts")
        // A click at (5, 500), near the window's left edge, must close the overlay.
        onRoot().performMouseInput { click(Offset(5f, 500f)) }
        waitUntil { onAllNodes(hasText("Keyboard shortcuts")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aHelpGuideShowsItsStepsAndItsButtonOpensThatSetting() = runDesktopComposeUiTest(1600, 1000) {
        shell()
        onNodeWithContentDescription("How to use").performClick()
        onNodeWithText("Profiles and family").performClick()
        onNodeWithText("Set a parental PIN").performClick()
        shows("Type 4 to 8 digits under New PIN, then Save the PIN.")
        // The guide's button jumps straight to the setting it describes.
        onNodeWithText("Open Parental PIN").performClick()
        // Settings on Parental PIN: the one part with a text field, its PIN.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun theCountryPickerKeepsAPickAndOnlyMineTurnsOn() = runDesktopComposeUiTest(1600, 1000) {
        val s = shell()
        onNodeWithText("Live TV").performClick()
        onNodeWithText("My countries").performClick()
        // The United Kingdom pick is stored as UK in myCountries.
        onNodeWithText("United Kingdom").performClick()
        shows("Then everything else")
        onNodeWithText("Done").performClick()
        waitUntil(timeoutMillis = 5_000) { !s.pickingCountries && s.myCountries == listOf("UK") }
        onNodeWithText("Only my countries").performClick()
        shows("Others are hidden")
        // Undoes the switch and the pick for later tests.
        s.useOnlyMine(false); s.clearCountries()
    }

    @Test
    fun theServersMessageShowsOnHomeUntilItIsSeen() = runDesktopComposeUiTest(1600, 1000) {
        val s = shell()
        s.messageSeen("")
        shows("You are connected to the local stand-ins.")
        // OK hides the message and saves its id. A fresh Session then reads local-1 back as
        // seenMessage.
        onNodeWithText("OK").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("You are connected", substring = true)).fetchSemanticsNodes().isEmpty() }
        check(Session(Context.app).seenMessage == "local-1")
    }

    @Test
    fun accountShowsTheRenewAnswerAndSignsOut() = runDesktopComposeUiTest(1600, 1000) {
        val s = shell()
        onNodeWithContentDescription("Account").performClick()
        // The Account screen lists a one-month renewal at 9.99. Clicking it shows the payment
        // answer.
        shows("1 month · 9.99")
        onNodeWithText("1 month · 9.99").performClick()
        shows("to pay")
        // Sign out returns to the welcome screen.
        onNodeWithText("Sign out").performClick()
        shows("Welcome to")
    }
}
