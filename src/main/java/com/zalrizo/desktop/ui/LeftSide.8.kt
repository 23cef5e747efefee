/*
 * Two private composables draw clickable single-line rows for a side list, one for a Folder and
 * one for a GroupEntry. Both wrap a Row in Pressable, which passes a press value that pressBorder
 * uses to outline the row. A selected row (on = true) gets a Pal.Panel2 background with 4dp
 * rounded corners, and its name uses Pal.Text instead of Pal.Muted.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws a folder row with a folder glyph, the name and an optional channel count.
 */
@Composable
private fun FolderRow(f: Folder, on: Boolean, count: Boolean, groupsLine: Boolean = true, onClick: () -> Unit) {
    // The whole full-width row is the click target, and the same 4dp shape is used for both the
    // background and the press outline.
    Pressable(onClick, Modifier.fillMaxWidth()) { press ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (on) Pal.Panel2 else Color.Transparent, RoundedCornerShape(4.dp))
                .pressBorder(press, RoundedCornerShape(4.dp))
                .padding(vertical = 2.dp, horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When groupsLine is false, the glyph is turned -90 degrees and drawn in
            // Pal.TextFaint. Otherwise it stays upright in Pal.TextDim.
            Text(
                "📁", fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 6.dp).graphicsLayer { rotationZ = if (groupsLine) 0f else -90f },
                color = if (groupsLine) Pal.TextDim else Pal.TextFaint,
            )
            // weight(1f) gives the name all the space that is left, so the count is pushed to the
            // right edge.
            Text(f.name, modifier = Modifier.weight(1f), maxLines = 1, color = if (on) Pal.Text else Pal.Muted, fontSize = 12.sp)
            if (count) Text("(${f.channelCount})", color = Pal.TextFaint, fontSize = 10.sp, modifier = Modifier.padding(end = 4.dp))
        }
    }
}

/**
 * Same layout as FolderRow but without the glyph. bold switches the name to SemiBold.
 */
@Composable
private fun Row1(e: GroupEntry, on: Boolean, bold: Boolean = false, count: Boolean = true, onClick: () -> Unit) {
    Pressable(onClick, Modifier.fillMaxWidth()) { press ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (on) Pal.Panel2 else Color.Transparent, RoundedCornerShape(4.dp))
                .pressBorder(press, RoundedCornerShape(4.dp))
                .padding(vertical = 2.dp, horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                e.name, modifier = Modifier.weight(1f), maxLines = 1,
                color = if (on) Pal.Text else Pal.Muted,
                fontSize = 12.sp, fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            )
            // A null channelCount shows as "(?)". A count of 12 shows as "(12)".
            if (count) Text(
                "(${e.channelCount ?: "?"})", color = Pal.TextFaint, fontSize = 10.sp,
                modifier = Modifier.padding(end = 4.dp),
            )
        }
    }
}
