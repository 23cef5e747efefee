package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Row content of the "only mine" option: globe icon, label, hint text and switch.
// The background lightens and the border changes while the row is pressed or the option is on.
@Composable
private fun OnlyMineLineContent(on: Boolean, p: Press) {
    // The red border for an enabled option takes priority over the pressed highlight, so a pressed
    // row that is on stays red.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(if (p.lit) Color(0x1FFFFFFF) else Color(0x12FFFFFF))
            .border(1.dp, if (on) Color(0x99FF2B2B) else if (p.lit) Pal.line2 else Pal.line, RoundedCornerShape(11.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("globe", 18.dp, Pal.white)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the text all width left after the icon and spacers, keeping the switch at
        // the right edge.
        Column(Modifier.weight(1f)) {
            Label("Only my countries", Type.md.copy(fontWeight = FontWeight.Bold, fontSize = 14.sp), lines = 1)
            // Each hint is held to one line, so toggling does not change the row height.
            Label(if (on) "The other countries are hidden" else "Hide the other countries",
                Type.xs.copy(color = Pal.ink2, fontSize = 11.sp), lines = 1)
        }
        Spacer(Modifier.width(8.dp))
        OnOffSwitch(on)
    }
}
