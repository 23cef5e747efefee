package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Devices
import com.zalrizo.desktop.Session
import kotlinx.coroutines.CoroutineScope

@Composable
private fun BoxWithConstraintsScope.signInScreen22(
    dev: Devices,
    showQr: Boolean,
    first: FocusRequester,
    scope: CoroutineScope,
    session: Session,
    byCode: MutableState<Boolean>,
    error: MutableState<String?>,
    code: MutableState<String?>,
    busy: MutableState<Boolean>,
    user: MutableState<String>,
    pass: MutableState<String>,
    appId: String
) {
    val wPx = constraints.maxWidth
    val hPx = constraints.maxHeight
    val d = LocalDensity.current.density
    // The layout is recomputed only when width, height or density change, not on every
    // recomposition.
    val lay = remember(wPx, hPx, d) { SignInLayout.of(wPx, hPx, d, false) }
    // A stacked layout never counts as short, even if the layout reports short.
    val short = lay.short && !lay.stack
    SignInWall()
    val left: @Composable () -> Unit = {
        signInScreen22Inner(lay, short, first, scope, session, byCode, error, code, busy, user, pass)
    }
    // Logo; gets the layout as a parameter instead of capturing it.
    val logo: @Composable (SignInLayout) -> Unit = { l ->
        Brandbox(l.sp(60f), l.sp(38f))
    }
    // Lays the screen out at the layout's own density.
    CompositionLocalProvider(LocalDensity provides Density(lay.density, 1f)) {
        // Font scale is pinned to 1, so the system text-size setting does not change sp sizes
        // here.
        signInScreen22Right(lay, logo, left, showQr, appId, dev)
    }
    // Drawn after the right pane so the scrim covers it; it appears only while the QR is hidden.
    if (dev.signedByPhone && !showQr) {
        // The alpha byte 0xCC leaves the backdrop about 80% opaque.
        Box(Modifier.fillMaxSize().background(Color(0xCC07090F)), contentAlignment = Alignment.Center) {
            Label("Signed in from your phone ✓", Type.xl.copy(color = Pal.green,
                fontSize = 30.sp))
        }
    }
}

@Composable
private fun signInScreen22Inner(lay: SignInLayout, short: Boolean, first: FocusRequester, scope: CoroutineScope, session: Session, byCode: MutableState<Boolean>, error: MutableState<String?>, code: MutableState<String?>, busy: MutableState<Boolean>, user: MutableState<String>, pass: MutableState<String>) {
    // The left column is drawn 1.3 times larger than the rest of the layout.
    CompositionLocalProvider(
        LocalDensity provides Density(lay.density * 1.3f, 1f)
    ) {
        // Font scale is pinned to 1 here too, so only the 1.3 factor changes text size.
        signInScreen22Inner0(short, first, scope, session, byCode, error, code, busy, user, pass)
    }
}
