/*
 * Renders SettingsScreen headless with an unstarted Session on Context.app and drives it by
 * clicking and typing on nodes found by their text. Each change is checked twice: once on that
 * Session, then on a fresh Session built on the same data folder. waitForIdle() comes before each
 * check so the click's state changes have settled. The update check waits on the answer text
 * alone.
 */
package com.zalrizo.desktop.shell

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.ui.SettingsScreen
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The Settings tab rendered headless with the program's Session. */
@OptIn(ExperimentalTestApi::class)
class SettingsTest {
    @Test
    fun aChangedSettingIsKeptAfterARestart() = runComposeUiTest {
        val session = Session(Context.app)
        // The current value is read first, so the test passes whichever way an earlier run left
        // the night setting.
        val before = session.settings.night
        setContent { SettingsScreen(session) }
        onNodeWithText("Night sound").performClick()
        waitForIdle()
        assertEquals(!before, session.settings.night)
        // A new Session on the same data folder is the program after a restart.
        assertEquals(!before, Session(Context.app).settings.night)
    }

    @Test
    fun aProfileAddedAndEditedInSettingsIsThereAfterARestart() = runComposeUiTest {
        val session = Session(Context.app)
        // The data folder outlives a run: a Robin from an earlier run goes first.
        session.profiles.filter { it.name == "Robin" || it.name == "Robyn" }.forEach(session::removeProfile)
        setContent { SettingsScreen(session) }
        onNodeWithText("Profiles").performClick()
        onNodeWithText("Add profile").performClick()
        // The first text field in the add-profile form takes the name.
        onAllNodes(hasSetTextAction())[0].performTextInput("Robin")
        onNodeWithText("Save").performClick()
        waitForIdle()
        assertTrue(session.profiles.any { it.name == "Robin" })
        assertTrue(Session(Context.app).profiles.any { it.name == "Robin" })
        // Edited: the new name is kept too.
        onAllNodesWithText("Edit")[session.profiles.indexOfFirst { it.name == "Robin" }].performClick()
        // The text is replaced, not appended, so the field holds exactly Robyn.
        onAllNodes(hasSetTextAction())[0].performTextReplacement("Robyn")
        onNodeWithText("Save").performClick()
        waitForIdle()
        // Robyn is not removed here. The next run removes it at its start.
        assertTrue(Session(Context.app).profiles.any { it.name == "Robyn" })
    }

    @Test
    fun checkForUpdatesWithNothingNewerSaysSo() = runComposeUiTest {
        setContent { SettingsScreen(Session(Context.app)) }
        onNodeWithText("About and updates").performClick()
        onNodeWithText("Check for updates").performClick()
        // Waits up to 5 s, because the answer does not appear at once.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("This is the newest version.").fetchSemanticsNodes().isNotEmpty() }
    }
}
