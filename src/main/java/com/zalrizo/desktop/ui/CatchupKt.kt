/*
 * Renders one day's catch-up programme guide as a scrolling list, where each row is styled by
 * where the supplied clock falls against the programme's start and stop. Each row works out its
 * own past, on-air or future state, and that state drives the background, a progress bar, the
 * title colour, a duration hint and the action glyph. Focus and activation go through the view's
 * keys, and activating a row passes its programme to onPlay.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.CatchupDay
import com.zalrizo.desktop.data.Epg

/**
 * Used at full strength for the focused border and at 9% alpha as the on-air background tint.
 */
private val CatchupBlue = Color(0xFF2AA8FF)

/** The day's programmes, keyed by start time. */
@Composable private fun ProgrammeList(
    progs: List<Epg>, view: CatchupView, clock: Long, onPlay: (Epg) -> Unit,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        contentPadding = PaddingValues(bottom = 8.dp),
    ) {
        // Start times must be unique within progs, because Compose lazy lists require distinct
        // item keys.
        itemsIndexed(progs, key = { i, e -> e.start }) { i, e ->
            val past  = e.stop <= clock
            // The range is inclusive at both ends, so when clock equals stop a row is both past
            // and air; air is tested before past below, so it still looks on-air.
            val air   = clock in e.start..e.stop
            val future = e.start > clock
            val p = press()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(when {
                        // The focused style wins over every time state, so a focused on-air row
                        // loses its blue tint.
                        foc(view.keys, p)        -> Pal.overlay
                        air    -> CatchupBlue.copy(alpha = 0.09f)
                        past   -> Pal.surface
                        else   -> Pal.raised
                    })
                    .border(
                        2.dp,
                        if (foc(view.keys, p)) CatchupBlue else Color.Transparent,
                        RoundedCornerShape(12.dp),
                    )
                    .tvAct(view.keys, p, hoverable = true, onEnter = { onPlay(e) })
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Time + progress for what's on air
                Column(Modifier.width(76.dp)) {
                    Label(e.start.clock(), Type.xs.copy(color = if (air) Color(0xFF8AAEF7) else Pal.ink3, fontWeight = FontWeight.ExtraBold))
                    if (air) {
                        // Elapsed share of the slot: start 1000, stop 2000 and clock 1500 give
                        // 0.5, which is a half-filled bar.
                        val frac = (clock - e.start).toFloat() / (e.stop - e.start)
                        Spacer(Modifier.height(4.dp))
                        // Progress bar — cap fill at edges so it never overshoots
                        Box(Modifier.fillMaxWidth().height(2.5.dp).clip(RoundedCornerShape(6.dp)).background(Pal.line)) {
                            // coerceIn keeps the fill within the track at the inclusive edges and
                            // guards against any clock drift.
                            Box(Modifier.fillMaxHeight().fillMaxWidth(frac.coerceIn(0f, 1f)).background(Color(0xFF8AAEF7)))
                        }
                    }
                }
                Spacer(Modifier.width(14.dp))
                // weight(1f) gives the title all leftover width, which pins the duration hint and
                // glyph to the right edge.
                Label(e.title, Type.md.copy(color = if (future) Pal.ink2 else Pal.ink0, fontSize = 14.sp, fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))

                // Duration hint for future
                if (future) {
                    Spacer(Modifier.width(10.dp))
                    // The hint takes the slot length, passes it through min() and appends "m".
                    Label("${(e.stop - e.start).min()}m", Type.sm.copy(color = Pal.ink4))
                }

                Spacer(Modifier.width(8.dp))
                // Primary action glyph
                Label(
                    when {
                        air    -> "▶"
                        // Only future rows get the plus glyph; past and on-air rows share the play
                        // glyph and differ only by colour.
                        future -> "＋"
                        else   -> "▶"
                    },
                    Type.xs.copy(
                        color = when {
                            air    -> Color(0xFFFF5577)
                            future -> Color(0xFF8AAEF7)
                            else   -> Pal.ink2
                        },
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
            }
        }
    }
}
