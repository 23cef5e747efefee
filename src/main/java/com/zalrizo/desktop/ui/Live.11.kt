/*
 * Draws a pill-shaped notice row with an info icon and the player's toast text, and draws nothing
 * while no toast is set.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.delay

// Shows the player's current toast, if any.
@Composable
private fun PlaybackToast(player: Player, modifier: Modifier) {
    // When toast is null the function returns before emitting any layout, so the notice takes up
    // no space.
    val toast = player.toast ?: return
    // A single shape feeds clip, background and border, so all three share a 50dp corner radius,
    // which is capped at half the row's height and rounds the ends.
    val toastShape = RoundedCornerShape(50.dp)
    // The caller's modifier starts the chain, so its placement applies outside the clip, border
    // and padding.
    Row(
        modifier
            .clip(toastShape)
            .background(C.Surface, toastShape)
            .border(1.dp, C.BorderStrong, toastShape)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("info", 16.dp, C.AccentLight)
        Spacer(Modifier.width(10.dp))
        Label(toast, Type.md)
    }
}
