/*
 * Renders the sign-in connect button and routes field edits into their states. The button's height
 * follows the short flag, its colors follow the press state, and its label follows the shared busy
 * flag.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ConnectButton(short: Boolean, busy: MutableState<Boolean>, p: Press) {
    Box(
        Modifier.fillMaxWidth().height(if (short) 45.dp else 52.dp)
            .background(if (p.lit) Pal.white else Pal.red,
                RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Text color inverts with the background, so the label stays readable when lit.
        Label(if (isBusy(busy)) "Connecting…" else "Connect",
            Type.lg.copy(color = if (p.lit) Pal.bg else Pal.white))
    }
}

private fun codeChanged(c: MutableState<String>, v: String) = setCode(c, CodeDash.raw(v))

/**
 * Surrounding whitespace is trimmed, so " bob " is stored as "bob".
 */
private fun userChanged(u: MutableState<String>, v: String) = setUser(u, v.trim())

/**
 * The password is stored exactly as typed, spaces included.
 */
private fun passChanged(pw: MutableState<String>, v: String) = setPass(pw, v)
