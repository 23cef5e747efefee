package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// The Failed screen shows an error message with buttons to retry or to sign out.

@Composable
private fun Failed(text: String, onRetry: () -> Unit, onSignOut: () -> Unit) = Column(
    Modifier.fillMaxSize(),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
) {
    // The null content description marks the image as decorative, so accessibility services skip
    // it and only the message text is read.
    Image(painterResource("img/tivi_smile.png"), null, Modifier.size(110.dp))
    Spacer(Modifier.height(20.dp))
    // Capping the width at 640dp makes a long error message wrap into centered lines instead of
    // stretching across a wide window.
    Label(text, Type.lg, Modifier.widthIn(max = 640.dp), align = TextAlign.Center)
    Spacer(Modifier.height(22.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Retry is the only button flagged primary; sign out stays secondary.
        Pill("Try again", icon = "refresh", primary = true, onClick = onRetry)
        Pill("Sign out", onClick = onSignOut)
    }
}
