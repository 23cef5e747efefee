/*
 * Signs in through AppRoot, starting from a started, signed-out Session from app(). Three ways are
 * covered: the username and password form, an app code typed straight into the first field, and a
 * phone approving the shown App ID. Each test waits either on screen text with shows() or on
 * Session fields with waitUntil. signOutAll then signs the Session out.
 */
package com.zalrizo.desktop.shell

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.Stage
import com.zalrizo.desktop.data.Http
import com.zalrizo.desktop.data.appIdText
import com.zalrizo.desktop.stubs.Stubs
import kotlin.test.AfterTest
import kotlin.test.Test
import okhttp3.FormBody
import okhttp3.Request

/** Signing in through AppRoot, against the stand-ins. */
@OptIn(ExperimentalTestApi::class)
class SignInTest {
    @AfterTest fun signOut() = signOutAll()

    /**
     * Switches to the username and password form, then types only the values that are not empty,
     * so an empty argument leaves its field blank.
     */
    private fun ComposeUiTest.signIn(user: String, pass: String) {
        onNodeWithText("Username and password").performClick()
        val f = onAllNodes(hasSetTextAction())
        if (user.isNotEmpty()) f[0].performTextInput(user)
        if (pass.isNotEmpty()) f[1].performTextInput(pass)
        // The click-action filter picks the button from among the nodes reading Sign in.
        onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    @Test
    fun signInWithUserAndPassword() = runDesktopComposeUiTest(1600, 1000) {
        val s = app()
        signIn(Stubs.USER, Stubs.PASS)
        waitUntil(timeoutMillis = 30_000) { s.stage == Stage.Ready && s.account?.account == Stubs.USER }
        // Sign-in ends either on the profile picker or straight on the shell, as pickingProfile
        // says.
        shows(if (s.pickingProfile) "Who is watching?" else "Live TV")
    }

    @Test
    fun anEmptyFieldAndAWrongPasswordShowTheirError() = runDesktopComposeUiTest(1600, 1000) {
        val s = app()
        signIn(Stubs.USER, "")
        shows("Type your username and password.")
        // The username went into field 0, so the password goes into field 1.
        onAllNodes(hasSetTextAction())[1].performTextInput("wrong")
        onNode(hasText("Sign in") and hasClickAction()).performClick()
        shows("Wrong user name or password.")
        check(s.stage == Stage.SignIn)
    }

    @Test
    fun anAppCodeIsRefusedWithTheServersMessage() = runDesktopComposeUiTest(1600, 1000) {
        val s = app()
        // Without opening the username form, the first text field takes an app code.
        onAllNodes(hasSetTextAction())[0].performTextInput("K7Q49M2X")
        onNode(hasText("Sign in") and hasClickAction()).performClick()
        shows("This app code is not valid.")
        check(s.stage == Stage.SignIn)
    }

    @Test
    fun phoneSignInShowsTheAppIdAndFinishesWhenThePhoneApproves() = runDesktopComposeUiTest(1600, 1000) {
        val s = app()
        // The App ID appears on devices only some time after start, so the test waits for it.
        waitUntil(timeoutMillis = 15_000) { s.devices.appId != null }
        val id = s.devices.appId!!
        shows(appIdText(id))
        // The phone approves the App ID on the stand-in's page.
        val form = FormBody.Builder().add("username", Stubs.USER).add("password", Stubs.PASS).build()
        // The response is only closed, not read. Whether it worked is judged by the Session
        // leaving SignIn.
        Http.client.newCall(Request.Builder().url("${Stubs.backend}/tv/$id").post(form).build()).execute().close()
        waitUntil(timeoutMillis = 30_000) { s.stage != Stage.SignIn && s.account?.account == Stubs.USER }
    }
}
