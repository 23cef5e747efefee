package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Devices
import com.zalrizo.desktop.Session

@Composable
fun SignInScreen(session: Session) {
    var byCode by remember { mutableStateOf(true) }
    var code by remember { mutableStateOf("") }
    var user by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // Receives focus whenever the sign-in mode changes.
    val first = remember { FocusRequester() }

    val dev: Devices = session.devices
    LaunchedEffect(byCode) {
        // Keyed on `byCode`, so this reruns on each mode switch; a failed focus request is
        // ignored.
        runCatching { first.requestFocus() }
    }
    // Wait for the device to be signed in.
    LaunchedEffect(Unit) {
        // Keyed on Unit: the wait starts once and is cancelled when this screen leaves
        // composition.
        dev.waitOnSignIn()
    }

    // A QR code can only be offered when an app id is available.
    val appId = dev.appId
    val showQr = appId != null

    BoxWithConstraints(
        Modifier.fillMaxSize().background(Pal.bg),
        content = {
            Row(Modifier.fillMaxSize().padding(48.dp), verticalAlignment = Alignment.CenterVertically) {
                if (byCode && showQr) {
                    // The `!!` cannot fail: `showQr` is true only when `appId` is non-null, and
                    // the compiler cannot carry that check through the separate boolean.
                    CodeAndQr(session, appId!!, onUseCredentials = { byCode = false })
                } else {
                    // Without a QR code, credentials are shown whatever `byCode` holds, and
                    // `onBack` is null, so there is no code mode to return to.
                    CredentialsPanel(session, onBack = if (showQr) ({ byCode = true }) else null)
                }
            }
        }
    )
}
