/*
 * Draws a section header row with a large title, an optional red-tinted note beside it and an
 * optional focus-styled action at the right edge, all bottom-aligned so differently sized text
 * sits level.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun RowTitle(title: String, extra: String = "", action: String = "", onAction: () -> Unit = {}) {
    Row(
        Modifier.fillMaxWidth().padding(start = Dim.pad, end = Dim.pad, top = 26.dp, bottom = 12.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.Start
    ) {
        Label(title, Type.lg.copy(fontSize = 22.sp))
        // An empty extra, the default, omits both the note and its gap.
        if (extra.isNotEmpty()) {
            Spacer(Modifier.width(12.dp))
            Label(extra, Type.sm.copy(color = Pal.redSoft))
        }
        // The weighted spacer takes the leftover width, pushing the action to the row's end.
        Spacer(Modifier.weight(1f))
        // An empty action renders nothing, so onAction never fires.
        if (action.isNotEmpty()) Pressable(onAction) { p ->
            Label(action, Type.sm.copy(color = if (p.focused) Pal.text else Pal.textDim))
        }
    }
}
