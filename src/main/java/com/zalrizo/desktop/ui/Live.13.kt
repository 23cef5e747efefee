/*
 * Builds one clickable row on Pressable, whose state picks a single foreground colour for the
 * check mark and the title.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A full-width pressable row that shows a title, an optional value and a checked mark.
@Composable
fun PanelRow(title: String, value: String? = "", checked: Boolean = false, onClick: () -> Unit) {
    // Selected outranks hover, so a row that is both selected and hovered uses BgPrimary.
    Pressable(onClick, Modifier.fillMaxWidth()) { p ->
        val fg = if (p.selected) Palette.BgPrimary else if (p.hover) Palette.TextPrimary else Palette.TextSecondary
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // When unchecked, no icon or gap is drawn, so the title starts flush at the left edge.
            if (checked) { Ico(Phosphor.CheckSquare, fg, 16); Spacer(Modifier.width(7.dp)) }
            Text(title, color = fg, style = TextStyle(fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold))
            // This weighted spacer takes all leftover width, pushing the value to the right end.
            Spacer(Modifier.weight(1f))
            // Null and "" both hide the value, and the value ignores hover, staying TextMuted
            // unless selected.
            if (!value.isNullOrEmpty()) Text(value, color = if (p.selected) Palette.BgPrimary else Palette.TextMuted, style = TextStyle(fontSize = 11.5.sp))
        }
    }
}
