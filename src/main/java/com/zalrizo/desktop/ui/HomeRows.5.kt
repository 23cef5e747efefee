/*
 * Renders the hero panel at the top of a genre's Top 10, built from the first item of the list. On
 * the left, a ranked poster card shows that item with a large outlined rank number behind it. On
 * the right, a column shows the genre label and tagline, the title, the plot, rating and year
 * pills, and a play button. The card and the button both send that same item to onClick. The card
 * also receives a prefetch lambda that passes the genre id and the item to S.kImmersiveClips.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.BItem

@Composable
private fun TopHero(g: BGenre, p: BLib.Play, items: List<BItem>, focus: FocusRequester, onClick: (BItem) -> Unit) {
    // Only the head of the list is shown; an empty list returns before any UI is emitted, so the
    // panel is skipped entirely.
    val item = items.firstOrNull() ?: return
    val scope = rememberCoroutineScope()
    Panel(Modifier.fillMaxWidth().height(192.dp)) {
        Row(Modifier.fillMaxSize().padding(horizontal = 36.dp), verticalAlignment = Alignment.CenterVertically) {
            // The rank is fixed at 1 because the hero only ever displays the first item.
            TopCardD(
                1,
                item,
                {
                    // The call is wrapped in a lambda, so it only runs when PosterCard invokes
                    // prefetch.
                    S.kImmersiveClips(
                        g.id,
                        item,
                    )
                },
            ) { onClick(item) }
            Spacer(Modifier.width(26.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                Text(
                    "GENRE · TOP 10 · ${g.label.uppercase()}",
                    color = Pal.red,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 3.sp,
                    fontFamily = Type.hero.fontFamily,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    g.line.uppercase(),
                    color = Pal.faint,
                    fontSize = 12.sp,
                    letterSpacing = 2.2.sp,
                    fontFamily = Type.ui.fontFamily,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    item.name.uppercase(),
                    color = Pal.ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Black,
                    fontFamily = Type.hero.fontFamily,
                    letterSpacing = (-0.9).sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank plot is dropped along with its 8dp top padding rather than leaving an
                // empty gap.
                if (item.plot.isNotBlank())
                    Text(item.plot, color = Pal.line, fontSize = 13.5.sp, lineHeight = 21.sp, maxLines = 3, modifier = Modifier.padding(top = 8.dp))
                Row(Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (item.rating.isNotBlank()) MetaPill("★ ${item.rating}")
                    // The spacer is added only together with the year pill, so a rating shown
                    // alone gets no trailing gap.
                    if (item.year.isNotBlank()) { Spacer(Modifier.width(10.dp)); MetaPill(item.year) }
                }
                // Only BLib.Play.RES shows "Resume"; every other play state shows "Continue
                // Watching".
                HomeBtn(if (p == BLib.Play.RES) "▶  Resume" else "▶  Continue Watching", true, { onClick(item) }, Modifier.padding(top = 12.dp), scope)
            }
        }
    }
}

// Ranked card: big outlined gradient number behind the poster.
@Composable
private fun TopCardD(n: Int, item: BItem, prefetch: () -> Unit, onClick: () -> Unit) {
    // The box is 100dp wider than the 154dp poster, which leaves room on the left for the numeral
    // to show.
    Box(Modifier.width(254.dp).height(240.dp)) {
        // The numeral is drawn first so the poster paints over it. The 34dp y-offset pushes the
        // glyph past the box bottom, and the Stroke draws only its gradient outline.
        Text(
            "$n",
            modifier = Modifier.align(Alignment.BottomStart).offset(x = (-6).dp, y = 34.dp),
            style = TextStyle(
                brush = Brush.verticalGradient(listOf(Pal.red, Pal.amber)),
                fontSize = 210.sp,
                fontWeight = FontWeight.Black,
                fontFamily = Type.hero.fontFamily,
                letterSpacing = (-14).sp,
                drawStyle = Stroke(width = 6f),
            ),
        )
        // Bottom-end alignment keeps the poster flush right, covering the numeral's right side.
        Box(Modifier.align(Alignment.BottomEnd)) {
            PosterCard(item, 154.dp, prefetch, onClick = onClick)
        }
    }
}
