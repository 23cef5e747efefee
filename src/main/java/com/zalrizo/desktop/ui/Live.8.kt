package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.play.Player

// Error box drawn over the live player when playback fails or every screen of the plan is busy.
@Composable
fun BoxScope.ErrorBox(player: Player) {
    Column(
        Modifier.align(Alignment.Center)
            .background(Color(0xCC000000), RoundedCornerShape(14.dp)).padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val screens = player.busyScreens
        // A busy-screens count takes priority over any error text.
        if (screens > 0) {
            Icon("tv", 28.dp)
            Spacer(Modifier.height(10.dp))
            Label("Playing on another screen", Type.lg)
            Spacer(Modifier.height(6.dp))
            Label(
                if (screens == 1) tr("Your plan allows 1 screen and it's in use. Stop it on the other device, then try again.")
                else trf("Your plan allows %d screens and they're all in use. Stop one on another device, then try again.", screens),
                Type.md.copy(color = Pal.ink2, textAlign = TextAlign.Center),
                maxLines = 3, modifier = Modifier.widthIn(max = 460.dp),
            )
        } else {
            // A null error shows an empty label, but retry stays available.
            Label(player.error ?: "", Type.md, maxLines = 2)
        }
        Spacer(Modifier.height(12.dp))
        Pill("Try again", icon = "refresh", enabled = true) { player.retry() }
    }
}

/** A short HD / FHD / 4K / SD badge for a concrete video size. */
fun qualityOf(w: Int, h: Int): String = when {
    // Tiers are tested highest first, and either side alone qualifies, so letterboxed frames still
    // rank by their larger side: 1920x800 gives FHD.
    w >= 3000 || h >= 2000 -> "4K"
    w >= 1800 || h >= 1000 -> "FHD"
    w >= 1200 || h >= 700 -> "HD"
    // A width of zero or less gives an empty badge, unless the height alone reaches a higher tier.
    w > 0 -> "SD"
    else -> ""
}
