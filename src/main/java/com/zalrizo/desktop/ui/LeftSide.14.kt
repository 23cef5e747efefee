package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

// Draws a single row of the left-side list: the selection strip, the icon or kind marker,
// the name, an optional tag, and the trailing pill or count.
@Composable
fun Row1(e: GroupEntry, on: Boolean, count: Boolean = false, bold: Boolean = false, onClick: () -> Unit) {
    // The selection tint overrides the hover tint from p.lit.
    Pressable(onClick = onClick) { p ->
    Row(Modifier.fillMaxWidth().height(42.dp)
        .clip(RoundedCornerShape(10.dp))
        .background(if (on) Color(0x29FF2B2B) else if (p.lit) Color(0x0FFFFFFF) else Color.Transparent)
        .border(1.5.dp, if (on) Pal.red else Color.Transparent, RoundedCornerShape(10.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The strip is always laid out and only turns transparent when off, so selecting a row
        // never shifts its text.
        Box(Modifier.width(3.dp).height(22.dp).clip(RoundedCornerShape(2.dp)).background(if (on) Pal.red else Color.Transparent))
        Spacer(Modifier.width(11.dp))
        // The icon wins over the kind marker. With neither, the name starts right after the 11dp
        // gap.
        if (e.icon.isNotEmpty()) { Icon(e.icon, 16.dp, if (on) Pal.white else Pal.ink3); Spacer(Modifier.width(12.dp)) }
        else if (e.kind.isNotEmpty()) { KindIcon(e.kind); Spacer(Modifier.width(10.dp)) }
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            // The name takes all leftover width and stays on one line, so a long name cannot push
            // the tag out.
            Label(e.name, Type.md.copy(color = if (on) Pal.white else Pal.ink2, fontSize = 14.sp, fontWeight =  if (on||bold) FontWeight.SemiBold else FontWeight.Normal), Modifier.weight(1f), lines = 1)
            if (e.tag.isNotEmpty()) { Spacer(Modifier.width(8.dp)); Label(e.tag, Type.xs.copy(color = Pal.ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold), Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0x14FFFFFF)).padding(horizontal = 5.dp, vertical = 1.dp), lines = 1) } }
        // A pending ask wins over the count, so the pill replaces the number even when count is
        // true. The count is grouped by locale, e.g. 12345 shows as "12,345" in a US locale.
        if (e.ask) ShowPill()
        else if (count) Label(String.format("%,d", e.count), Type.xs.copy(color = if (on) Pal.ink2 else Pal.ink4, fontSize = 11.sp))
        Spacer(Modifier.width(12.dp)) }
    }
}
