package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.play.Player

// Content of the small pill and the bar button, and the channel stepping of the preview bar.

/* ───────────────────────────────── Live screen ───────────────────────────────── */

// ── small shared bits ──

@Composable
private fun smallPillContent(icon: String, text: String, p: Press) {
    val lit = p.lit
    val b = if (lit) Pal.bg else Pal.ink3
    Row(
        Modifier.background(if (lit) Pal.white else Color.Transparent, RoundedCornerShape(50))
            .border(1.dp, if (lit) Pal.white else Pal.line2, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, 13.dp, b)
        Spacer(Modifier.width(6.dp))
        Label(text, Type.xs.copy(color = b, fontSize = 12.sp, fontWeight = FontWeight.Bold))
    }
}

// Steps d channels through the now-playing list, wrapping around at either end.
private fun previewBarZap(session: Session, player: Player, playing: Channel, d: Int) {
    val list = LiveNow.list
    val i = list.indexOfFirst { it.id == playing.id }
    // With fewer than two channels there is nowhere to step. If the playing channel is not in the
    // list, i is -1 and nothing happens.
    if (list.size < 2 || i < 0) return
    // Adding list.size keeps the index non-negative, since Kotlin's % keeps the sign of the left
    // side, so stepping back from the first channel wraps to the last. For example, i = 0, d = -1
    // and size 5 give (0 - 1 + 5) % 5 = 4. This holds only for d no lower than -size.
    val n = list[(i + d + list.size) % list.size]
    watchChannel(session, player, n, list)
}

@Composable
private fun barButtonContent(on: Boolean, strong: Boolean, icon: String, mirror: Boolean, p: Press) {
    // The on and strong flags show the lit look even without a press.
    val lit = p.lit || on || strong
    val bg = if (lit) Pal.white else Pal.surface
    val b = if (lit) Pal.bg else Pal.white
    // When mirror is set, scaleX = -1 flips the icon horizontally inside the same 40dp circle.
    Box(Modifier.size(40.dp).background(bg, RoundedCornerShape(50))
        .border(1.dp, if (lit) Pal.white else Pal.line2, RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, 18.dp, b, if (mirror) Modifier.graphicsLayer(scaleX = -1f) else Modifier) }
}
