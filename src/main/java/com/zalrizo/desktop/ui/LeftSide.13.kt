package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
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

// One folder row: mark, title, optional group line and total count, and a chevron.
// Background and text colours follow the selection and the press state.
@Composable
fun FolderRow(f: Folder, on: Boolean, count: Boolean, groupsLine: Boolean, onClick: () -> Unit) {
    PressableDiv(
        onClick = onClick,
        content = { p ->
            Row(
                Modifier.fillMaxWidth().height(52.dp)
                    .clip(RoundedCornerShape(11.dp))
                    .background(if (on) Color(0x29FF2B2B) else if (p.lit) Color(0x0FFFFFFF) else Color.Transparent)
                    .border(1.5.dp, if (on) Pal.red else Color.Transparent, RoundedCornerShape(11.dp))
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MarkView(f.mark)
                Spacer(Modifier.width(14.dp))
                // The weighted column takes all leftover width, keeping the count and chevron
                // against the right edge while the title is cut to one line.
                Column(Modifier.weight(1f)) {
                    // The title is dimmed only when the row is neither selected nor pressed.
                    Label(tr(f.title), style = Type.md.copy(color = if (!on && !p.lit) Pal.ink2 else Pal.white, fontSize = 15.sp, fontWeight = FontWeight.SemiBold), lines = 1)
                    // The group line needs both flags, so it never shows without the total. A
                    // count of one takes its own singular string rather than the plural format.
                    if (count && groupsLine) Label(if (f.groups.size == 1) tr("1 group") else trf("%d groups", f.groups.size), style = Type.xs.copy(color = Pal.ink4, fontSize = 11.sp))
                }
                if (count) {
                    // Grouped with the default locale's separator, so 12345 shows as "12,345" in
                    // an English locale and may differ elsewhere.
                    Label(String.format("%,d", f.total), style = Type.xs.copy(color = Pal.ink3, fontSize = 12.sp))
                }
                Spacer(Modifier.width(10.dp))
                Label("\u203a", style = Type.lg.copy(color = if (p.lit) Pal.white else Pal.ink4))
            }
        },
    )
}
