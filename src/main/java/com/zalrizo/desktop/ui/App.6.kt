package com.zalrizo.desktop.ui

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session

@Composable
private fun RefreshNote(session: Session, modifier: Modifier) {
    // Nothing is shown while there is neither a running refresh nor a finished one to report.
    val text = session.refreshing ?: session.refreshed ?: return
    // A running refresh outranks a finished one, so done is true only when the text came from
    // session.refreshed.
    val done = session.refreshing == null
    Row(
        modifier = modifier
            .background(Color(0xF00A0C14), RoundedCornerShape(50))
            .border(1.dp, if (done) Pal.green.copy(alpha = 0.45f) else Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Green needs both a finished refresh and a leading "✓". A finished message without the
        // mark stays white, as does any running one.
        Label(text, Type.md.copy(color = if (done && text.startsWith("✓")) Pal.green else Pal.white))
        // The hint shows only while a refresh runs. The border stays faint white until then, then
        // turns green.
        if (!done) {
            Spacer(Modifier.width(10.dp))
            Label("you can keep watching", Type.sm.copy(color = Pal.ink3, fontWeight = FontWeight.Medium))
        }
    }
}

/**
 * Placeholder for a tab, centred in all the space it is given.
 */
@Composable
private fun Soon(tab: Tab) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Label(tab.label, Type.xl)
        Spacer(Modifier.height(8.dp))
        Label("Coming in the next step of the Windows app.", Type.md.copy(color = Pal.ink3))
    }
}
