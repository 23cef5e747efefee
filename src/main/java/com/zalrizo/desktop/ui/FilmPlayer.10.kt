/*
 * Shows an "Up next" card with a pressable thumbnail, the next title, a shrinking progress bar, a
 * seconds counter, and Play now and Cancel buttons. A coroutine counts the seconds down once per
 * second and calls onPlay at zero. Cancel sets a shared flag that stops that call and hides the
 * card.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.delay

/** The "Up next" countdown card; the thumbnail plays the next title via [onPlay]. */
@Composable
private fun NextCard(next: Route.Play, cardFrom: Long, total: Long, player: Player,
                     modifier: Modifier, onPlay: () -> Unit, onCredits: () -> Unit) {
    // Whole seconds left, from integer division: a total of 10999 ms starts at 10, and under 1000
    // ms starts at 0, so onPlay fires at once.
    var rem by remember { mutableStateOf(total / 1000) }
    var gone by remember { mutableStateOf(false) }
    // Keyed on Unit, so it starts once when the card enters composition. It checks gone before
    // each tick, so a cancel stops onPlay within about a second.
    LaunchedEffect(Unit) {
        while (rem > 0 && !gone) { delay(1000); rem-- }
        if (!gone) onPlay()
    }
    // Comes after the LaunchedEffect call, so the countdown still sees gone while the card draws
    // nothing.
    if (gone) return
    Column(modifier.width(360.dp).clip(RoundedCornerShape(14.dp))
        .background(Color(0xF20E1420)).border(1.dp, Line, RoundedCornerShape(14.dp))) {
        // The press wrapper hands its pressed state to the thumbnail content.
        PressBox(onClick = onPlay) { p ->
            Box(Modifier.fillMaxWidth().height(170.dp)) {
                Picture(next.image, 320.dp, 170.dp, modifier = Modifier.matchParentSize())
                // The overlay darkens while the thumbnail is pressed.
                Box(Modifier.matchParentSize().background(if (p.lit) Color(0x66000000) else Color(0x22000000)),
                    contentAlignment = Alignment.Center) { Icon("play_fill", 44.dp) }
            }
        }
        // A click anywhere in the text area goes to onCredits, not onPlay.
        Column(Modifier.fillMaxWidth().clickable(onClick = onCredits).padding(14.dp)) {
            Text("UP NEXT", color = AccentFg, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 0.14.em)
            Spacer(Modifier.height(5.dp))
            // Keeps the text before the first "·", so "Title · 4K" shows "Title"; without a "·"
            // the whole string shows.
            Text(next.quality.substringBefore("·").trim(), color = Cream, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(10.dp))
            val secs = (total / 1000).toInt()
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Line)) {
                    // Bar width is the fraction of time left: 4 of 10 seconds fills 0.4 of the
                    // track.
                    Box(Modifier.fillMaxWidth(rem.toFloat() / secs).height(4.dp)
                        .clip(RoundedCornerShape(2.dp)).background(Accent))
                }
                Text("  ${rem}s", color = Cream2, fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))
            Row {
                ButtonPrimary("Play now", { onPlay() }, leadingIcon = IC.PLAY_FILL, modifier = Modifier.weight(1f)); Spacer(Modifier.width(8.dp))
                // Only sets the flag; the countdown loop reads it and skips onPlay.
                GhostButton("Cancel", { gone = true }, modifier = Modifier.weight(1f))
            }
        }
    }
}
