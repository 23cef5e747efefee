package com.zalrizo.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Loading placeholder: a title bar followed by a row of six card-shaped boxes.
@Composable
fun SkelRow() {
    Column(
        Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier
                .padding(start = Cj.pad)
                .size(220.dp, 20.dp)
                .background(Cj.s1, RoundedCornerShape(6.dp))
        )
        Spacer(Modifier.height(16.dp))
        // Same start padding as the title bar, so the bar lines up with the first card.
        Row(
            Modifier.padding(start = Cj.pad),
            horizontalArrangement = Arrangement.spacedBy(Cj.gap),
            verticalAlignment = Alignment.Top
        ) {
            repeat(6) {
                // Each box is 16:9, so its height is cardW × 9 / 16; a cardW of 320.dp gives
                // 180.dp.
                Box(
                    Modifier.size(Cj.cardW, Cj.cardW * 9f / 16f)
                        .background(Cj.s1, RoundedCornerShape(8.dp))
                )
            }
        }
    }
}
/**
 * Pill button that fades in while show is true and fades out when it turns false.
 */
@Composable
fun BackToTop(show: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Both fades take 300 ms.
    AnimatedVisibility(show, modifier, enter = fadeIn(tween(300)), exit = fadeOut(tween(300))) {
        // Clip comes before background so the translucent fill is cut to the circle shape, and
        // padding comes last so it lies inside the fill and border.
        Row(
            Modifier.clip(CircleShape)
                .background(Cj.bg0.copy(alpha = 0.85f))
                .border(1.2.dp, Cj.focus.copy(alpha = 0.5f), CircleShape)
                .fTile(onSelect = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { Text("↑ NUBIRI", color = Cj.t1, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}
