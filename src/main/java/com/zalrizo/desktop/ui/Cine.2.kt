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

// Scrolls a row by roughly one viewport width in the given direction.
private suspend fun pageRow(state: LazyListState, dir: Int) {
    val w = state.layoutInfo.viewportSize.width
    // Scroll by the viewport width less 160 px, but never less than 60% of it. At w = 1000 that is
    // 840 px; at w = 300 it is 180 px, not 140. The sign of dir sets the direction.
    state.animateScrollBy(dir * (w - 160f).coerceAtLeast(w * 0.6f), tween(450))
}

@Composable
private fun RowArrow(icon: String, show: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val a by animateFloatAsState(if (show) 1f else 0f, tween(300))
    // Once the fade-out ends, nothing is composed, so the hidden arrow can't be focused or
    // clicked. While it is still fading, it stays clickable.
    if (a <= 0.01f) return
    Pressable(onClick = onClick, modifier = modifier.alpha(a)) {
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Pal.surface2)
                .studioBorder(if (it.focused) Pal.lime else Pal.stroke2),
            contentAlignment = Alignment.Center,
        ) {
            PlayIcon(icon, if (it.focused) Pal.lime else Pal.textDim, 15.dp)
        }
    }
}

/**
 * Card artwork: the cached art from [Art] when there is one, otherwise a [PosterTile].
 */
@Composable
fun CardArt(
    item: BItem,
    series: Boolean,
    w: Dp,
    h: Dp,
    showTitle: Boolean = true,
    titleSize: Int = 16,
) {
    // Re-compose when Art populates new artwork.
    val tick = Art.tick
    // tick is a key so the lookup runs again when Art changes, even though the id and series stay
    // the same.
    val wide = remember(item.id, series, tick) { Art.of(item.id, series) }
    LaunchedEffect(item.id, series) {
        // The effect is cancelled when the card leaves composition, so a card scrolled past within
        // 220 ms never requests art. It keys on the id and series only, so a change of tick alone
        // does not start it again.
        if (wide == null) {
            // Short delay before requesting art for this card.
            delay(220)
            Art.want(item.id, series)
        }
    }
    Box(
        Modifier
            .size(w, h)
            .background(Pal.surface2),
    ) {
        // A blank art string is treated like a missing one and falls back to the poster tile.
        if (!wide.isNullOrBlank()) {
            // Pick the image size from the render width.
            val url = Art.sized(wide, if (w > 400.dp) 1280 else 780)
            Picture(
                url,
                w, h,
                Modifier.matchParentSize(),
                // Anchor the crop at the top.
                alignment = Alignment.TopCenter,
            )

            if (showTitle) {
                // This overlay stays clear over the top half and darkens toward the bottom, where
                // the title is drawn.
                Box(
                    Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0.50f to Color.Transparent,
                            1.0f to Color(0xD9000000),
                        ),
                    ),
                )

                Text(
                    item.title,
                    Modifier.align(Alignment.BottomStart).padding(12.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = withDirectionOf(
                        CjType.cardTitle.copy(
                            fontSize = titleSize.sp,
                            lineHeight = (titleSize * 1.12f).sp,
                        ),
                        item.title,
                    ),
                )
            }
        } else {
            PosterTile(
                item = item,
                width = w,
                height = h,
                titleSize = titleSize,
            )
        }
    }
}

@Composable
private fun PosterTile(
    item: BItem,
    width: Dp,
    height: Dp,
    titleSize: Int,
) {
    val accent = posterAccent(item.title)
    // Locale.ROOT keeps the capitalisation independent of the default locale, so "movie" becomes
    // "Movie". An empty type stays empty.
    val meta = item.type.replaceFirstChar { ch ->
        if (ch.isLowerCase()) ch.titlecase(Locale.ROOT) else ch.toString()
    }

    Box(
        modifier = Modifier
            .size(width, height)
            .background(Brush.radialGradient(listOf(Pal.poster2, Pal.bg))),
    ) {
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
    // hashCode can be negative, so this adds size back before the second modulo to stay within
    // 0..5. For example, h = -7 gives -7 % 6 = -1, then (-1 + 6) % 6 = 5. The same title always
    // maps to the same accent.
    val index = ((h % palette.size) + palette.size) % palette.size
    return palette[index]
}
