package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Content of a panel row: the title, an optional value, and a check mark when selected. */
@Composable
private fun panelRowContent(title: String, checked: Boolean, value: String, p: Press) {
    // Vertical padding before the background leaves a 2dp gap outside the highlight; the later
    // padding sits inside it.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (p.lit) Pal.White else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // When p.lit, the Bg colour on the white fill overrides the checked colour.
        Label(title, style = Type.md.copy(color = if (p.lit) Pal.Bg else if (checked) Pal.White else Pal.Ink2),
            modifier = Modifier.weight(1f))
        // An empty value adds no label.
        if (value.isNotEmpty())
            Label(value, style = Type.sm.copy(color = if (p.lit) Color(0xFF4A5268) else Pal.Ink4))
        // The spacer comes only with the mark, so unchecked rows end flush.
        if (checked) { Spacer(Modifier.width(10.dp))
            Label("✓", style = Type.md.copy(color = if (p.lit) Pal.Bg else Pal.Red)) }
    }
}
