/*
 * Builds a section header row: an icon slot, a translated title, an optional pill badge and an
 * optional pressable action button at the far end whose colours follow focus. Header hands the
 * action text and the Press state from Pressable to headerActionContent, which is drawn again with
 * each new state.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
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

// Header composable: a row with a title, an optional chip and an optional action.
@Composable
internal fun Header(
    mark: @Composable () -> Unit,
    title: String,
    action: String = "",
    chip: String = "",
    onAction: () -> Unit = {},
) {
    Row(Modifier.fillMaxWidth().padding(start = Dim.pad, top = 30.dp, end = Dim.pad, bottom = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        mark(); Spacer(Modifier.width(12.dp))
        // Only the title goes through tr; chip and action text are shown exactly as passed in.
        Label(tr(title), Type.lg.copy(fontSize = 22.sp, fontWeight = FontWeight.ExtraBold))
        // An empty string, the default, means no chip and no extra spacer.
        if (chip.isNotEmpty()) {
            Spacer(Modifier.width(12.dp))
            Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0x33FF2B2B))
                .padding(horizontal = 10.dp, vertical = 3.dp)) {
                Label(chip, Type.xs.copy(color = Pal.redSoft, fontWeight = FontWeight.Bold))
            }
        }
        // The weighted spacer takes all leftover width, so the action sits at the right edge even
        // without a chip.
        Spacer(Modifier.weight(1f))
        if (action.isNotEmpty()) Pressable(onAction) { p -> headerActionContent(action, p) }
    }
}

@Composable
private fun headerActionContent(action: String, p: Press) {
    // Focus swaps the panel background and text colour for red with white, so the focused action
    // stands out.
    val bg = if (p.focused) Pal.red else Pal.panel
    val fg = if (p.focused) Color.White else Pal.text
    Row(Modifier.focusable3d(p).clip(RoundedCornerShape(10.dp)).background(bg).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Label(action, Type.sm.copy(color = fg, fontWeight = FontWeight.Bold)); Spacer(Modifier.width(6.dp))
        Sym("chevron_right", color = fg, size = 18)
    }
}
