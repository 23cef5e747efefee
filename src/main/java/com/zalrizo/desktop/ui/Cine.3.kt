package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.BItem

/** Постер рядом с заголовком; под заголовком год и рейтинг, если они есть. */
@Composable
private fun PosterTile(
    item: BItem,
    width: androidx.compose.ui.unit.Dp,
    height: androidx.compose.ui.unit.Dp,
    titleSize: Int,
) {
    Row(
        modifier =
            Modifier
                .size(width, height)
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF26262B), Color(0xFF111114)),
                    ),
                ),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        // A blank image skips the poster, and the text column takes the whole width.
        if (item.image.isNotBlank()) {
            // The poster is 2:3, so a 180dp tile gives a poster about 120dp wide.
            val pw = height * 0.667f
            Picture(
                src = item.image,
                widthDp = pw,
                heightDp = height,
                modifier = Modifier.size(pw, height),
            )
        }
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(12.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            // Line height is 1.12 times the font size: 20sp gives 22.4sp. After three lines the
            // title is cut with an ellipsis.
            Text(
                item.title,
                style =
                    CjType.cardTitle
                        .copy(
                            fontSize = titleSize.sp,
                            lineHeight = (titleSize * 1.12f).sp,
                        ).withDirectionOf(item.title),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Year is shown only when positive, and rating only within (0, 10], so 0 means missing
            // for both. Rating is formatted with one decimal in the default locale: 8 becomes "★
            // 8.0". Parts are joined by two spaces.
            val meta =
                listOfNotNull(
                    item.year.takeIf { it > 0 }?.toString(),
                    item.rating.takeIf { it > 0f && it <= 10f }?.let { "★ %.1f".format(it) },
                ).joinToString("  ")
            // With neither year nor rating, the spacer is dropped too.
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Label(
                    meta,
                    style = CjType.small.copy(color = Cj.t60),
                )
            }
        }
    }
}
