package com.zalrizo.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.play.Player

// ── Audio / subtitle tracks overlay ──────────────────────────────────────────

@Composable
fun BoxScope.TracksPanel(player: Player, onClose: () -> Unit) {
    val tick = player.tracksTick
    // Track lists are re-read only when tracksTick or ready changes; other recompositions reuse
    // the remembered lists.
    val audio = remember(tick, player.ready) { player.audioTracks() }
    val subs = remember(tick, player.ready) { player.subtitleTracks() }
    // Dimmed backdrop; tapping outside the panel closes it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xB3000000))
            .pointerInput(Unit) { detectTapGestures { onClose() } },
    )
    // The two track columns share equally whatever width is left of the 820 dp after the 30 dp
    // padding, both 30 dp gaps and the Done column.
    Row(
        modifier = Modifier
            .align(Alignment.Center)
            .width(820.dp)
            .background(Color(0xFA0D1019), RoundedCornerShape(Dim.radiusLg))
            // Swallow taps so they don't reach the backdrop.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(30.dp),
        horizontalArrangement = Arrangement.spacedBy(30.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Label("AUDIO", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(8.dp))
            // With no audio tracks reported, a checked placeholder row with a no-op click stands
            // in, so the column never renders empty.
            if (audio.isEmpty()) PanelRow("Default", checked = true, onClick = {})
            audio.forEach { t -> PanelRow(t.label, checked = t.selected, onClick = { player.chooseAudio(t) }) }
        }
        Column(Modifier.weight(1f)) {
            Label("SUBTITLES", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(8.dp))
            if (subs.isEmpty()) PanelRow("Off", checked = true, onClick = {})
            subs.forEach { t ->
                // A negative id marks the "off" entry.
                PanelRow(t.label, checked = t.selected, onClick = { player.chooseSubtitles(t.takeIf { it.id >= 0 }) })
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Pill("Done", primary = true, onClick = onClose)
        }
    }
}

// ── reusable focusable pieces ────────────────────────────────────────────────

@Composable
fun PanelRow(title: String, value: String? = null, checked: Boolean, onClick: () -> Unit) {
    val scale = remember { Animatable(1f) }
    // The scale is read inside the graphicsLayer block, so changing it redraws the layer without
    // recomposing the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            .background(if (checked) Brand.copy(alpha = 0.14f) else BgElevated.copy(alpha = 0.45f), RoundedCornerShape(Dim.radius))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When checked, the ring is filled with Brand and shows a 7 dp BgElevated dot in the
        // middle; when unchecked, only a TextDim outline is drawn.
        Box(
            Modifier.size(16.dp)
                .border(1.5.dp, if (checked) Brand else TextDim, CircleShape)
                .then(if (checked) Modifier.background(Brand, CircleShape) else Modifier),
        ) {
            if (checked) Box(
                Modifier.size(7.dp).clip(CircleShape).background(BgElevated).align(Alignment.Center),
            )
        }
        Spacer(Modifier.width(10.dp))
        // A non-null value is appended after a middle dot, for example "English · 5.1", and a null
        // value shows the title alone.
        Text(title + (value?.let { " · $it" } ?: ""), color = TextBright, style = Type.base, maxLines = 1)
    }
}

/** Current Unix time in seconds. */
internal fun epoch(): Double = System.currentTimeMillis() / 1000.0
