package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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

import com.zalrizo.desktop.Session

@Composable
private fun LeftMenuItem(session: Session, p: Press) {
    // The clip comes before the background so the lit tint follows the rounded corners. When p.lit
    // is false the row stays transparent.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (p.lit) Color(0x14FFFFFF) else Color.Transparent).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Avatar(session.profile.avatar, 36.dp, kids = session.profile.kids)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column all the leftover width, which pushes the chevron to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Label(session.profile.name, style = Type.md.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold))
            // Without an account, the subtitle falls back to "Switch profile" and is never
            // highlighted.
            val d = session.account?.daysLeft
            val sub = if (d != null) trf("%d days left", d) else tr("Switch profile")
            // Remaining days are highlighted once a week or less is left.
            Label(sub, style = Type.xs.copy(color = if (d != null && d <= 7) Pal.amber else Pal.ink4, fontSize = 12.sp))
        }
        Label("›", style = Type.lg.copy(color = Pal.ink4))
    }
}
