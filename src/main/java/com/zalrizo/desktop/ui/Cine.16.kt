package com.zalrizo.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem

/** Card body for one press state: hover and lit effects, scaled art, badge and progress bar. */
@Composable
fun Press.cjCardPressContent(
    item: BItem, series: Boolean, width: Dp, height: Dp,
    badge: Badge, progress: Float,
    moved: LongArray, where: Array<LayoutCoordinates?>, menu: MutableState<Boolean>, session: Session,
) {
    LaunchedEffect(hovered) {
        // Pointer left the card: forget the last move and close its menu.
        if (!hovered) {
            moved[0] = 0L
            menu.value = false
        }
    }
    // The preview starts each time lit turns true, and nothing happens when it turns false.
    LaunchedEffect(lit) {
        if (lit) session.preview(item, series)
    }
    // Scale only changes drawing, so the 4% growth leaves the layout and neighbouring cards in
    // place.
    val grow by animateFloatAsState(if (lit) 1.04f else 1f, tween(300))
    val elev = if (lit) 16.dp else 6.dp
    val borderW = 2.dp
    val ringC = if (focused) Color.White else Color(0xD9FFFFFF)
    Box(
        Modifier.width(width).scale(grow).shadow(elev, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
            .ring(lit, borderW, ringC, RoundedCornerShape(8.dp)),
    ) {
            // The title size scales linearly from 15 at a 300 dp width. 200 dp gives 10, which is
            // raised to 12, and 400 dp gives 20, which is capped at 18.
            CardArt(item, series, width, height, showTitle = false, titleSize = (width.value / 300f * 15f).toInt().coerceIn(12, 18))
        when (badge) {
            Badge.New -> com.zalrizo.desktop.ui.Label(
                if (series) "New episodes" else "New",
                Type.xs.copy(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold),
                Modifier.padding(8.dp).background(Color(0xFFDF0511), RoundedCornerShape(3.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
            Badge.Top -> Top10Mark(Modifier.align(Alignment.TopEnd).padding(end = 8.dp))
            Badge.None -> Unit
        }
        // A negative progress value means no bar at all, not even the empty track.
        if (progress >= 0f) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp)
                .background(Color(0x4DFFFFFF))) {
                // Widths below 3% are raised to 3% so a barely started item still shows a visible
                // sliver. For example, 0.01 draws at 0.03, and anything above 1 fills the track.
                Box(Modifier.fillMaxWidth(progress.coerceIn(0.03f, 1f)).height(3.dp).background(Pal.red))
            }
        }
    }
}
