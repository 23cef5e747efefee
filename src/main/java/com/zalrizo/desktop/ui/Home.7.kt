/*
 * Draws a 420dp-wide media card in Compose: a rounded image area with an optional LIVE tag and
 * progress strip, then a title and a subtitle line. The white focus border follows a Press, whose
 * observable value makes the card recompose when it changes; rememberPress keeps one Press per
 * call site across recompositions. Bar lays a dark-to-transparent vertical gradient over whatever
 * area its modifier gives it.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Press state: v == 2 means the item is lit (focused).
class Press { var v by mutableStateOf(0); val lit get() = v == 2 }

@Composable
fun rememberPress() = remember { Press() }

@Composable
fun Bar(modifier: Modifier) {
    Box(modifier.background(Brush.verticalGradient(
        listOf(androidx.compose.ui.graphics.Color(0x99000000), androidx.compose.ui.graphics.Color.Transparent)
    )))
}

// ── wide card ────────────────────────────────────────────────────────────

@Composable
fun wideCardContent(
    title: String, epg: String?, sub: String, logo: Boolean, image: String,
    live: Boolean, progress: Float, press: Press
) {
                Column(Modifier.width(420.dp)) {
                    // Clip and border share one 16dp shape so their corners line up; the border is
                    // 3dp only while the press is lit and 0dp otherwise.
                    Box(Modifier.width(420.dp).height(236.dp).clip(RoundedCornerShape(16.dp)).border(if (press.lit) 3.dp else 0.dp, Pal.white, RoundedCornerShape(16.dp))) {
                        // A logo is fitted into a centred 180x110 box over a dark gradient, so it
                        // is never cropped; any other image fills the whole card aligned to the
                        // top.
                        if (logo) {
                            Box(Modifier.matchParentSize().background(Brush.linearGradient(listOf(Color(0xFF1B2236), Color(0xFF0E121D)))))
                            Picture(image, 180.dp, 110.dp, Modifier.align(Alignment.Center).size(180.dp, 110.dp), ContentScale.Fit)
                        } else {
                            Picture(image, 420.dp, 236.dp, Modifier.matchParentSize(), align = Alignment.TopCenter)
                            // Stays transparent down to 55% of the height, then darkens towards
                            // the bottom edge.
                            Box(Modifier.matchParentSize().background(Brush.verticalGradient(0.55f to Color.Transparent, 1f to Color(0xCC000000))))
                        }
                        if (live) Box(Modifier.padding(14.dp)) { Tag("LIVE", true) }
                        // Any negative progress hides the strip entirely.
                        if (progress >= 0) Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(5.dp).background(Color(0x40FFFFFF))) {
                            // The clamp keeps a visible sliver: 0 draws 2% of the width, and 1.5
                            // draws the full width.
                            Box(Modifier.fillMaxWidth(progress.coerceIn(0.02f, 1f)).height(5.dp).background(Pal.red))
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Label(title, Type.md.copy(fontSize = 16.sp))
                // Shows sub whenever epg is null or empty.
                Label(if (epg.isNullOrEmpty()) sub else epg, Type.xs.copy(color = Pal.ink3))
            }
}
