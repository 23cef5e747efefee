/*
 * Draws one tile as an 80dp rounded square above a caption, inside a 92dp-wide column. The face
 * shows the tile's logo image if there is one, otherwise its name on its colour gradient,
 * otherwise up to four of its images. p.lit and p.focused then set the scale, border ring and
 * caption style.
 */
package com.zalrizo.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun TileFace(p: Press, tile: Tile) {
    Column(Modifier.width(92.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // When p.lit changes, the scale moves between 1 and 1.06 over 300ms. Scaling only changes
        // drawing, so neighbouring tiles keep their positions.
        val grow by animateFloatAsState(if (p.lit) 1.06f else 1f, tween(300))
        // A linear gradient needs two or more colours. A single colour or an empty list falls back
        // to the fixed dark pair.
        val brush = if (tile.colors.size >= 2) Brush.linearGradient(tile.colors)
        else Brush.linearGradient(listOf(Color(0xFF26262B), Color(0xFF111114)))
        Box(
            modifier = Modifier
                .scale(grow)
                .size(80.dp)
                .shadow(8.dp, RoundedCornerShape(16.dp))
                .clip(RoundedCornerShape(16.dp))
                .background(brush),
            contentAlignment = Alignment.Center,
        ) {
            // The logo takes precedence over colours, so a tile with both shows only the image.
            if (tile.logo.isNotEmpty()) {
                Image(painterResource("img/providers/${tile.logo}.png"), tile.name,
                    modifier = Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            } else if (tile.colors.isNotEmpty()) {
                // Names longer than 8 characters drop from 17sp to 13sp; for example, a 9-letter
                // name uses 13sp.
                Text(tile.name, maxLines = 2, style = TextStyle(color = Color.White, fontSize = if (tile.name.length > 8) 13.sp else 17.sp, fontWeight = FontWeight.ExtraBold, fontFamily = Jakarta, letterSpacing = (-0.3).sp).withDirectionOf(tile.name))
            } else {
                // Up to four images laid out as a 2x2 grid
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // chunked(2) splits three images into [a, b] and [c], so the second row holds
                    // one left-aligned picture.
                    tile.images.take(4).chunked(2).forEach { pair ->
                        Row(verticalAlignment = Alignment.Top) {
                            pair.forEach { img ->
                                Picture(img, 40.dp, 40.dp, Modifier.size(40.dp).alpha(.75f))
                            }
                        }
                    }
                }
            }
            val ring = if (p.lit) 2.dp else 1.dp
            // Focus wins over lit for the ring colour, while the ring width depends only on lit.
            val ringCol = when {
                p.focused -> Color.White
                p.lit -> Color(0x4DFFFFFF)
                else -> Color(0x1AFFFFFF)
            }
            // The ring is drawn last, so it stays visible on top of a cropped logo image.
            Box(Modifier.matchParentSize().border(ring, ringCol, RoundedCornerShape(16.dp)))
        }
        Spacer(Modifier.height(8.dp))
        // The caption turns white and bold when lit and wraps to at most two lines.
        Label(tile.name, Type.xs.copy(color = if (p.lit) Color.White else Color(0x8CFFFFFF), fontWeight = if (p.lit) FontWeight.Bold else FontWeight.SemiBold, fontSize = 12.sp, textAlign = TextAlign.Center), lines = 2)
    }
}
