package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Round icon button; the icon is drawn at 45% of the diameter.
@Composable
fun CjCircle(icon: String, diameter: Dp = 32.dp, active: Boolean, onClick: () -> Unit) {
    PressableButton(onClick, Modifier.size(diameter), contentDescription = "Watched") { p ->
        Box(
            Modifier
                .size(diameter)
                .background(if (active) Color.White else if (p.lit) Color(0xFF2A2A2F) else Color(0xFF1D1D21), CircleShape)
                .border(1.dp, if (p.focused) Color.White else Cj.line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With the default 32dp diameter, the icon is about 14.4dp. It turns black on the
            // white active fill so it stays visible.
            Icon(icon, diameter * 0.45f, if (active) Color.Black else Color.White)
        }
    }
}

// Filter-row dropdown pill with chevron; width is the minimum width.
@Composable
fun CjDropPill(
    text: String,
    set: Boolean,
    width: Dp = Dp.Unspecified,
    icon: String?,
    open: Boolean = false,
    onClick: () -> Unit,
) {
    PressableButton(onClick, Modifier.clip(CircleShape), contentDescription = "Filter") { p ->
        Row(
            Modifier
                .height(38.dp)
                .widthIn(min = width)
                .background(if (p.lit || open) Cj.s2 else Cj.s1, RoundedCornerShape(50))
                .border(1.dp, when {
                    p.focused -> Color.White
                    // Focus is checked first, so a focused pill keeps the white border even when
                    // it is set, open or hovered.
                    set || open || p.hovered -> Color(0x59FFFFFF)
                    else -> Cj.line
                }, RoundedCornerShape(50))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer sits inside this branch so a pill without an icon has no leading gap.
            if (icon != null) {
                Icon(icon, 16.dp, Cj.t80)
                Spacer(Modifier.width(8.dp))
            }
            // The label stops at 220dp, so the pill grows to at most about 292dp plus any icon.
            Label(text, Type.md.copy(
                color = if (set) Color.White else Cj.t80,
                fontWeight = FontWeight.SemiBold,
            ), Modifier.widthIn(max = 220.dp))
            // The chevron is left off only for the "shuffle" icon, because that pill does not open
            // a list. A null icon still gets the chevron.
            if (icon != "shuffle") {
                Spacer(Modifier.width(8.dp))
                Icon("chevron_down", 16.dp, Cj.t60)
            }
        }
    }
}
