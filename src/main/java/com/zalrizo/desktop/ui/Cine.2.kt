/*
 * Draws a fixed-size poster card for a browse item using only gradients and text, with no image.
 * PosterTile stacks three layers: a radial base, an accent-tinted diagonal wash, and a bottom text
 * column. That column's gradient darkens toward the foot so the type chip and title stay readable.
 * posterAccent picks the accent from the item title, so the same title always gets the same color.
 */
package com.zalrizo.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.Art
import com.zalrizo.desktop.data.BItem
import kotlinx.coroutines.delay
import java.util.Locale
/**
 * Callers supply the size and titleSize; titleSize is in sp and also sets line height at 1.1
 * times, so 20 gives 22sp.
 */
@Composable
private fun PosterTile(
    item: BItem,
    width: Dp,
    height: Dp,
    titleSize: Int,
) {
    // Computed once per composition and shared by the wash, chip fill, chip border and chip text
    // so they match.
    val accent = posterAccent(item.title)
    // Capitalizes only the first character, using Locale.ROOT so the result does not depend on the
    // machine locale. For example, "movie" becomes "Movie", and an empty type stays empty.
    val meta = item.type.replaceFirstChar { ch ->
        if (ch.isLowerCase()) ch.titlecase(Locale.ROOT) else ch.toString()
    }

    // Base layer; the children below draw in order, later ones on top.
    Box(
        modifier = Modifier
            .size(width, height)
            .background(Brush.radialGradient(listOf(Pal.poster2, Pal.bg))),
    ) {
        // Accent at 24% alpha at the start, clear by 48%, and a second accent at 18% at the end.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.linearGradient(
                        0.0f to accent.copy(alpha = 0.24f),
                        0.48f to Color.Transparent,
                        1.0f to Pal.accent2.copy(alpha = 0.18f),
                    ),
                ),
        )

        // Transparent over the top 32% of the column's height, then fading to 86% background so
        // text over the wash stays legible.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        0.32f to Color.Transparent,
                        1.0f to Pal.bg.copy(alpha = 0.86f),
                    ),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // A 999dp corner radius gives a full pill at any chip size.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(accent.copy(alpha = 0.12f))
                    .tvBorder(Pal.radius, accent.copy(alpha = 0.42f))
                    .padding(horizontal = 9.dp, vertical = 4.dp),
            ) {
                Text(
                    meta,
                    color = accent,
                    style = withDirectionOf(
                        CjType.meta.copy(
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.2.sp,
                        ),
                        meta,
                    ),
                )
            }

            // At most two lines; longer titles end in an ellipsis.
            Text(
                item.title,
                color = Pal.text,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = withDirectionOf(
                    CjType.cardTitle.copy(
                        fontSize = titleSize.sp,
                        lineHeight = (titleSize * 1.1f).sp,
                        color = Pal.text,
                    ),
                    item.title,
                ),
            )
        }
    }
}

/**
 * Maps a title to one of six palette colors by its hash.
 */
private fun posterAccent(title: String): Color {
    val palette = listOf(
        Pal.accent,
        Pal.accent2,
        Pal.magenta,
        Pal.teal,
        Pal.lime,
        Pal.amber,
    )
    val h = title.hashCode()
    // Kotlin % keeps the sign of the dividend, so negative hashes give negative remainders; adding
    // the size and taking % again lands in 0..5. For example, hash -7 gives -1, then 5, then 5;
    // hash 13 gives 1, then 7, then 1.
    val index = ((h % palette.size) + palette.size) % palette.size
    return palette[index]
}
