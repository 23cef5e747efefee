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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.cleanName

// Card for a favourite channel: logo, name and the programme now on air with its progress line.
@Composable
private fun FavChannel(
    channel: Channel,
    onClick: () -> Unit,
) {
    // Title and progress (0..1) of the programme now on air, if known
    val now by remember { mutableStateOf<Pair<String, Float>?>(null) }

    // Background and border both follow p.lit, so the lit state shows a lighter fill and a
    // brighter outline together.
    Press(onClick) { p ->
        Column(
            Modifier
                .width(300.dp)
                .background(
                    if (p.lit) Color(0xFF1A1A1E) else Color(0xFF111216),
                    RoundedCornerShape(14.dp),
                )
                .border(1.dp, if (p.lit) Color(0x66FFFFFF) else Cj.line, RoundedCornerShape(14.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Picture(
                    channel.logo,
                    56.dp,
                    40.dp,
                    Modifier.size(56.dp, 40.dp).clip(RoundedCornerShape(8.dp)),
                    ContentScale.Fit,
                )
                Spacer(Modifier.width(12.dp))
                Label(cleanName(channel.name), style = Type.md.copy(fontSize = 15.sp))
            }
            Spacer(Modifier.height(12.dp))
            // Copied to a local because a delegated property can't be smart-cast, so n stays
            // non-null for both uses below.
            val n = now
            if (n != null) {
                Row(verticalAlignment = Alignment.Top) {
                    // The trailing space keeps the tag apart from the title in the same row.
                    Label("NOW ", style = Type.xs.copy(color = Pal.redSoft, fontWeight = FontWeight.ExtraBold))
                    Label(n.first, style = CjType.small.copy(color = Cj.t70))
                }
                Spacer(Modifier.height(10.dp))
                // progress bar
                Box(Modifier.fillMaxWidth().height(3.dp).background(Color(0x1FFFFFFF), RoundedCornerShape(2.dp))) {
                    // Width is clamped to 2%..100% of the track, so a programme that has just
                    // begun still shows a visible sliver and out-of-range progress never overflows
                    // or vanishes. For example, 0.005 draws as 0.02 and 1.3 as 1.
                    Box(Modifier.fillMaxWidth(n.second.coerceIn(0.02f, 1f)).height(3.dp)
                        .background(Pal.red, RoundedCornerShape(2.dp)))
                }
            } else {
                // Shown instead of the title and progress bar whenever now is null.
                Label("Watch live", style = CjType.small.copy(color = Cj.t60))
            }
        }
    }
}
