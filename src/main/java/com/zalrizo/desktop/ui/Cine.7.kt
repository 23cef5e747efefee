package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Empty-state card: round icon, title, centered text and an optional action pill. */
@Composable
fun CjEmpty(icon: String, title: String, text: String, modifier: Modifier = Modifier, action: String? = null, onAction: () -> Unit = {}) {
    // Colors are ARGB: fill alpha 0x99 is 153/255, 60% opaque; the border is white at 0x14, about
    // 8%.
    Column(
        modifier.fillMaxWidth()
            .background(Color(0x99141414), RoundedCornerShape(20.dp))
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(20.dp))
            .padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(52.dp).background(Cj.S2, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, 22.dp, Cj.T80)
        }
        Spacer(Modifier.height(14.dp))
        Label(title, Type.md.copy(fontSize = 17.sp))
        Spacer(Modifier.height(6.dp))
        // Capped at 440dp and three lines so long text wraps centered rather than spanning the
        // card.
        Label(text, CjType.body.copy(color = Cj.T50, textAlign = TextAlign.Center), Modifier.widthIn(max = 440.dp), maxLines = 3)
        // The spacer sits inside the check, so without an action the card ends at the text with no
        // trailing gap.
        if (action != null) { Spacer(Modifier.height(14.dp)); Pill(action, onClick = onAction) }
    }
}
