package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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

// ── On / off switch ──
@Composable
fun OnOffSwitch(on: Boolean, w: Int = 36, h: Int = 20) {
    // The knob sits at the end when on and at the start when off.
    Box(
        Modifier
            .size(w.dp, h.dp)
            .clip(RoundedCornerShape(50))
            .background(if (on) Pal.red else Color(0xFF3A4155))
            .padding(2.dp),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 2dp padding on every side leaves h - 4 for the knob, so with the default 20 it is a
        // 16dp circle that fills the inner height exactly.
        Box(
            Modifier
                .size((h - 4).dp)
                .clip(RoundedCornerShape(50))
                .background(Pal.white),
        )
    }
}

@Composable
fun OthersHiddenLine(onClick: () -> Unit) {
    Pressable(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 6.dp),
    ) { p ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When lit the eye icon is dropped, so the text shifts left as it brightens to ink2.
            if (!p.lit) {
                Icon("eye", 13.dp, Pal.ink3)
                Spacer(Modifier.width(6.dp))
            }
            Label(
                "Others are hidden — Click to show",
                Type.xs.copy(color = if (p.lit) Pal.ink2 else Pal.ink3),
            )
        }
    }
}

@Composable
fun ShowPill() {
    Label(
        "Click to show",
        Type.xs.copy(color = Pal.white, fontSize = 11.sp, fontWeight = FontWeight.Bold),
        Modifier
            .clip(RoundedCornerShape(50))
            .background(Pal.red)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        1,
    )
}

@Composable
private fun leftMenuItemContent(tab: Tab, p: Press) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(11.dp))
            .background(
                when {
                    // The Search tab keeps the brightest fill whatever the press state, so hover
                    // only changes the look of other tabs. The alphas are 0x24 (about 14%), 0x1A
                    // (about 10%) and 0x10 (about 6%) white.
                    tab == Tab.Search -> Color(0x24FFFFFF)
                    p.lit -> Color(0x1AFFFFFF)
                    else -> Color(0x10FFFFFF)
                },
            )
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            "search",
            17.dp,
            if (tab == Tab.Search) Pal.white else Pal.ink3,
        )
        Spacer(Modifier.width(12.dp))
        // The label stays ink3 on every tab; only the icon turns white for Search.
        Label("Search", Type.md.copy(color = Pal.ink3, fontSize = 14.sp))
    }
}
