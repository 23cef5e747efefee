/*
 * Draws one selectable panel row with a radio-style indicator and a one-line label. The whole row
 * is clickable and is tinted with Brand when checked. It is drawn at the scale held in an
 * animatable that starts at 1.
 */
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

// ── reusable focusable pieces ────────────────────────────────────────────────

@Composable
fun PanelRow(title: String, value: String? = null, checked: Boolean, onClick: () -> Unit) {
    // remember keeps the same Animatable across recompositions, so the row's scale value survives
    // redraws.
    val scale = remember { Animatable(1f) }
    // Modifier order matters here. graphicsLayer comes first, so it scales the background too.
    // Background and clickable come before padding, so both cover the padded area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { scaleX = scale.value; scaleY = scale.value }
            .background(if (checked) Brand.copy(alpha = 0.14f) else BgElevated.copy(alpha = 0.45f), RoundedCornerShape(Dim.radius))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16dp indicator ring uses a Brand border when checked and a TextDim border when not.
        // When checked it is also filled with Brand.
        Box(
            Modifier.size(16.dp)
                .border(1.5.dp, if (checked) Brand else TextDim, CircleShape)
                .then(if (checked) Modifier.background(Brand, CircleShape) else Modifier),
        ) {
            // When checked, a centred 7dp BgElevated dot sits on the Brand fill. When unchecked,
            // the ring stays empty.
            if (checked) Box(
                Modifier.size(7.dp).clip(CircleShape).background(BgElevated).align(Alignment.Center),
            )
        }
        Spacer(Modifier.width(10.dp))
        // A non-null value is joined to the title with " · ", so "Quality" and "720p" show as
        // "Quality · 720p". A null value shows the title alone. An empty value still adds the
        // separator.
        Text(title + (value?.let { " · $it" } ?: ""), color = TextBright, style = Type.base, maxLines = 1)
    }
}
