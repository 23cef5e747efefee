/*
 * Draws one channel row of a TV-style list: a fixed-width number column, a logo tile with an
 * optional catch-up badge, and the title. Background and title colour come from the caller's
 * selection, press and playing state, and nothing is stored here.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.channelTitle

/** Riga del canale stile TV: numero + logo + nome. */
@Composable
internal fun TvGuideItem(
    c: Channel,
    isPlaying: Boolean,
    selChannel: Channel?,
    press: Press,
    cu: Channel?,
) {
    // Selection beats press: a row matching selChannel by id gets the brighter tint even while
    // pressed, and a null selChannel never matches.
    val rowBg = when {
        selChannel?.id == c.id -> Color(0x12FFFFFF)
        press.lit -> Color(0x0DFFFFFF)
        else -> Color.Transparent
    }
    Row(
        Modifier.fillMaxSize()
            .background(rowBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A num of zero or below shows an empty label, but the 40.dp width stays so logos and
        // names line up across rows.
        Label(
            if (c.num > 0) c.num.toString() else "",
            Type.sm.copy(color = Pal.ink4, fontSize = 14.sp, fontWeight = FontWeight.Bold),
            modifier = Modifier.width(40.dp),
            lines = 1,
        )
        Spacer(Modifier.width(8.dp))
        // logo con marchio catch-up in basso a destra se c'è un archivio
        Box(Modifier.size(width = 54.dp, height = 38.dp)) {
            // The 48x32 tile sits top-left in a 54x38 box, leaving 6.dp right and bottom where the
            // badge overlaps its corner.
            Box(Modifier.align(Alignment.TopStart).size(width = 48.dp, height = 32.dp)
                .clip(RoundedCornerShape(7.dp)).background(Color(0xFF24262F))) {
                Picture(c.logo, 48.dp, 32.dp, Modifier.fillMaxSize(), ContentScale.Fit)
            }
            // Only whether cu is null matters here; its contents are unused.
            if (cu != null) {
                CatchupMark(Modifier.align(Alignment.BottomEnd), 15.dp)
            }
        }
        Spacer(Modifier.width(12.dp))
        // The title turns Pal.redSoft for the playing channel.
        Label(channelTitle(c.name),
            Type.md.copy(color = if (isPlaying) Pal.redSoft else Pal.white,
                fontSize = 15.sp, fontWeight = FontWeight.Bold), lines = 1)
    }
}
