package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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

// "Skip intro" pill.
internal val skipIntroPill: @Composable (Press) -> Unit = { p ->
    val ink = if (p.lit) Pal.bg else Pal.white
    Row(
        Modifier
            .background(if (p.lit) Pal.white else Color(0xE60A0C14), RoundedCornerShape(50))
            .border(1.5.dp, if (p.lit) Pal.white else Color(0x80FFFFFF), RoundedCornerShape(50))
            .padding(start = 20.dp, top = 11.dp, end = 12.dp, bottom = 11.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        // Icon and labels all use ink, which switches to Pal.bg when lit because the pill fill
        // turns white and white content would vanish.
        Icon("next", 16.dp, ink)
        Spacer(Modifier.width(10.dp))
        // Size and weight are set here, overriding whatever Type.md carries.
        Label("Skip intro", Type.md.copy(color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
        Spacer(Modifier.width(12.dp))
        // The "S" chip's tint flips with p.lit, a faint dark wash on the white lit pill and a
        // faint white wash on the dark unlit one, so it stays visible in both states.
        Box(
            Modifier.clip(RoundedCornerShape(7.dp))
                .background(if (p.lit) Color(0x1F07090F) else Color(0x24FFFFFF))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            Alignment.TopStart
        ) { Label("S", Type.xs.copy(color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)) }
    }
}
