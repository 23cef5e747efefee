/*
 * Renders a 300dp channel card with the logo, the cleaned channel name, a "NOW" line with the
 * current programme title, and a thin progress bar. The optional now pair carries the title and a
 * progress fraction. When now is null, the card shows an ellipsis and only the empty bar track.
 * press.lit switches the card's background and border styling.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.cleanName

@Composable
private fun ChannelCardContent(now: Pair<String, Float>?, channel: Channel, press: Press) {
    // A lit card gets the hover background and a 2dp white border. Otherwise it gets the surface
    // background and a 1dp line-coloured border.
    val lit = press.lit
    Column(
        Modifier
            .width(300.dp)
            .background(if (lit) Pal.hover else Pal.surface, RoundedCornerShape(16.dp))
            .border(if (lit) 2.dp else 1.dp, if (lit) Pal.white else Pal.line, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The logo gets a fixed 60x42 slot with ContentScale.Fit, so logos of any shape fit
            // inside it.
            Picture(channel.logo, 60.dp, 42.dp, Modifier.size(60.dp, 42.dp).clip(RoundedCornerShape(8.dp)), ContentScale.Fit)
            Spacer(Modifier.width(12.dp))
            Label(cleanName(channel.name), Type.md)
        }
        Spacer(Modifier.height(12.dp))
        // no programme info yet: empty title and a negative progress
        val nowResult = now ?: ("" to -1f)
        val title = nowResult.first
        val pct = nowResult.second
        Row(verticalAlignment = Alignment.Top) {
            Label("NOW ", Type.xs.copy(color = Pal.redSoft, fontWeight = FontWeight.ExtraBold))
            // If the title is empty, a null now shows a translated ellipsis. A pair with an empty
            // title shows translated "Live" instead.
            Label(title.ifEmpty { tr(if (now == null) "\u2026" else "Live") }, Type.xs.copy(color = Pal.ink2))
        }
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().height(4.dp).background(Pal.line2, RoundedCornerShape(2.dp))) {
            // The red fill is drawn only when pct is 0 or more, so the -1 fallback leaves just the
            // grey track. The clamp keeps a visible sliver and caps overflow: 0.0 becomes 0.02 and
            // 1.5 becomes 1.
            if (pct >= 0f) Box(Modifier.fillMaxWidth(pct.coerceIn(0.02f, 1f)).height(4.dp).background(Pal.red, RoundedCornerShape(2.dp)))
        }
    }
}
