/*
 * Renders Kit widgets and the sign-in screen in a headless Compose test and drives them as a user
 * would: pointer clicks, a key press on a focused control, typed text, and an image load that
 * fails. runComposeUiTest owns the composition and lets it settle between actions.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Session
import kotlin.test.Test
import kotlin.test.assertEquals

/** Kit's widgets rendered headless as a screen uses them. */
@OptIn(ExperimentalTestApi::class)
class KitTest {
    @Test
    fun pillClicksByPointerAndByOkKey() = runComposeUiTest {
        var clicks = 0
        val focus = FocusRequester()
        setContent {
            Column {
                Label("Continue watching", Type.lg)
                // The FocusRequester goes on the Pill's modifier so the test can focus it later
                // for key input.
                Pill("Play", "play_fill", Modifier.focusRequester(focus), primary = true) { clicks++ }
                RoundIcon("bookmark", tip = "My List") {}
            }
        }
        onNodeWithText("Play").performClick()
        assertEquals(1, clicks)
        // Key input reaches the Pill only once it holds focus, and the focus request has to run on
        // the UI side, so it is made inside runOnIdle.
        runOnIdle { focus.requestFocus() }
        // Enter clicks on its release, once.
        onNodeWithText("Play").performKeyInput { pressKey(Key.Enter) }
        // One pointer click plus one Enter press gives 2, so a full press and release counted
        // once.
        assertEquals(2, clicks)
    }

    @Test
    fun aFieldKeepsWhatItsCallerAllows() = runComposeUiTest {
        setContent { SignInScreen(Session(Context.app)) }
        // The app code field keeps letters and digits, upper-cased, and draws the dash itself.
        val code = onAllNodes(hasSetTextAction())[0]
        code.performTextInput("k7q4-9m2x")
        code.assert(hasText("K7Q4-9M2X"))
    }

    @Test
    fun pictureShowsTitleArtWhenTheImageFails() = runComposeUiTest {
        // The path names no file, so the image load fails and the title must be drawn in its
        // place.
        setContent { Picture("/no/such/poster.jpg", 120.dp, 180.dp, title = "The Long Night") }
        // The image loads asynchronously, so the test polls for up to ten seconds for a node with
        // the title rather than checking once.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(androidx.compose.ui.test.hasText("The Long Night")).fetchSemanticsNodes().isNotEmpty() }
    }
}
