/*
 * Renders one episode tile as a composable function object that is invoked with a Press state. The
 * still box stacks the picture, the number and duration badges, a play disc and a progress strip.
 * Below it come the title, an optional fixed-height story block and a watched-minutes line. One
 * animated float driven by p.lit sets the shadow depth and is also handed, as a State, to both
 * graphics layers. Both progress visuals appear only when a Progress with a positive dur is
 * supplied.
 */
package com.zalrizo.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.data.Episode
import com.zalrizo.desktop.data.Progress

/** A single episode card. [cur] marks the card of the episode currently
 *  playing; [anyStory] reserves a story block under the title; [prog] adds a
 *  red progress bar under the still. */
internal class EpisodeCard(
    private val w: Dp,
    private val h: Dp,
    private val ep: Episode,
    private val cur: String?,
    private val anyStory: Boolean,
    private val prog: Progress?,
    private val stillFallback: String,
    private val stories: Map<String, String>,
) : @Composable (Press) -> Unit {
    @Composable
    override fun invoke(p: Press) {
        // Animates from 0 to 1 over 250 ms when p.lit turns true, and back when it turns false.
        // The State object itself, not its read value, is what LiftGraphicsLayer and
        // FadeGraphicsLayer receive.
        val liftState = animateFloatAsState(if (p.lit) 1f else 0f, tween(250))
        val lift by liftState
        Column(Modifier.width(w)) {
            // Still with badges + press overlay.
            Box(
                Modifier.graphicsLayer(LiftGraphicsLayer(liftState))
                    .shadow((14 * lift).dp, RoundedCornerShape(12.dp)).size(w, h).clip(RoundedCornerShape(12.dp))
                    .background(Cj.s1)
                    .border(
                        if (ep.id == cur) 2.dp else 1.dp,
                        when {
                            // Border colour is chosen in priority order: the current episode beats
                            // focus, and focus beats hover. Only the current episode also gets the
                            // 2.dp width.
                            ep.id == cur -> Pal.red
                            p.focused -> Color.White
                            p.hovered -> Color(0x66FFFFFF)
                            else -> Color(0x14FFFFFF)
                        },
                        RoundedCornerShape(12.dp)
                    )
            ) {
                // An episode with an empty image string shows stillFallback instead.
                Picture(ep.image.ifEmpty { stillFallback }, w, h, Modifier.matchParentSize())
                Label(
                    "E${ep.num}", Type.xs.copy(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
                    Modifier.padding(8.dp).background(Color(0x99000000), RoundedCornerShape(6.dp))
                        .padding(horizontal = 7.dp, vertical = 3.dp)
                )
                // The duration badge is left out whenever durationMs yields zero or less.
                durationMs(ep.duration).takeIf { it > 0 }?.let { ms ->
                    Label(
                        minutes(ms), Type.xs.copy(color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold),
                        Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 10.dp)
                            .background(Color(0x99000000), RoundedCornerShape(6.dp))
                            .padding(horizontal = 7.dp, vertical = 3.dp)
                    )
                }
                // The play disc is composed only once lift passes 0.01. At rest it is absent from
                // the tree, and it appears as soon as the lift animation starts.
                if (lift > 0.01f)
                    Box(
                        Modifier.align(Alignment.Center).graphicsLayer(FadeGraphicsLayer(liftState))
                            .size(52.dp).background(Color.White, CircleShape),
                        Alignment.Center
                    ) {
                        Icon("play_fill", 24.dp, Color.Black)
                    }
                // The dur > 0 check keeps the fraction below from dividing by zero.
                if (prog != null && prog.dur > 0)
                    Box(
                        Modifier.align(Alignment.BottomStart)
                            .fillMaxWidth().height(4.dp).background(Color(0x33FFFFFF)),
                        Alignment.TopStart
                    ) {
                        // The width fraction is clamped to 0.03..1. For example, pos 0 with dur
                        // 1_800_000 still draws a 3% sliver, and a pos past dur caps at full
                        // width.
                        Box(
                            Modifier.fillMaxWidth((prog.pos.toFloat() / prog.dur).coerceIn(0.03f, 1f))
                                .height(4.dp).background(Pal.red)
                        )
                    }
            }
            Spacer(Modifier.height(10.dp))
            Label(epName(ep), Type.md.copy(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold))
            // When anyStory is set, every card reserves the same 56.dp block, whether or not its
            // own episode has a story.
            if (anyStory) {
                Spacer(Modifier.height(5.dp))
                Box(Modifier.fillMaxWidth().height(56.dp), Alignment.TopStart) {
                    // An episode with no entry in stories renders an empty three-line label.
                    val story = stories[ep.id].orEmpty()
                    Label(
                        story, CjType.small.copy(color = Cj.t60, fontSize = 13.sp, lineHeight = 18.sp),
                        lines = 3
                    )
                }
            }
            // Both figures use integer division by 60_000 and are raised to at least 1. For
            // example, pos 30_000 gives 0, which is shown as 1, while dur 2_700_000 gives 45.
            if (prog != null && prog.dur > 0) {
                Spacer(Modifier.height(4.dp))
                Label(
                    trf("Watched %d of %d min", (prog.pos / 60_000).coerceAtLeast(1), (prog.dur / 60_000).coerceAtLeast(1)),
                    CjType.small.copy(color = Cj.t60, fontSize = 13.sp)
                )
            }
        }
    }
}
