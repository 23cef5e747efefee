package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of a device notice: a dimmed full-size backdrop with a centred card holding the message,
 * the primary pill and, when [other] is given, a secondary pill.
 */
@Composable
private fun deviceNoteContent(
    text: String,
    ok: String?,
    onOk: () -> Unit,
    other: String?,
    onOther: (() -> Unit)?,
) {
    // The backdrop colour is ARGB, so alpha 0xD9 (217/255, about 85% opaque) dims the screen
    // behind the card while it stays faintly visible.
    Box(Modifier.fillMaxSize().background(Color(0xD907090F)), contentAlignment = Alignment.Center) {
        // Padding comes after background and border, so the 34dp gap sits inside the drawn card
        // rather than around it.
        Column(
            modifier = Modifier
                .width(600.dp)
                .background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                .padding(34.dp),
        ) {
            Label(text, style = Type.xl.copy(fontSize = 22.sp), maxLines = 6)
            Spacer(Modifier.height(22.dp))
            Row {
                Pill(label = ok, primary = true, onClick = onOk)
                if (other != null) {
                    // The gap lives inside the check so a lone primary pill leaves no trailing
                    // space.
                    Spacer(Modifier.width(10.dp))
                    Pill(label = other, onClick = onOther)
                }
            }
        }
    }
}
