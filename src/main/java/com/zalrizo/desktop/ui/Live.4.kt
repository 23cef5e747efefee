package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.play.Player

@Composable
private fun InlineTracks(player: Player, onClose: () -> Unit) {
    val t = player.tracksTick
    val ready = player.ready
    // Keyed on the tick and the ready flag, so both lists are re-read whenever either changes.
    // Without these keys they would keep their first result.
    val audio = remember(t, ready) { player.audioTracks() }
    val subs = remember(t, ready) { player.subtitleTracks() }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Label("AUDIO", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(6.dp))
            // With no tracks, a checked placeholder row whose click does nothing keeps the column
            // from rendering empty.
            if (audio.isEmpty()) PanelRow("Default", checked = true) {}
            audio.forEach { tr -> PanelRow(tr.label, checked = tr.selected) { player.chooseAudio(tr) } }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Label("SUBTITLES", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(6.dp))
            if (subs.isEmpty()) PanelRow("Off", checked = true) {}
            subs.forEach { tr ->
                PanelRow(tr.label, checked = tr.selected) {
                    // A track with a negative id is passed to chooseSubtitles as null instead of
                    // as the track itself.
                    player.chooseSubtitles(if (tr.id < 0) null else tr)
                }
            }
        }
        Pill("Done", primary = true, onClick = onClose)
    }
}
