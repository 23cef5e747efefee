package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

// Phone-first sign-in: scan, type, done. Lays out as a wide row or a narrow column
// depending on `lay`; short column layouts drop the camera caption.
@Composable
private fun PhoneFirst(appId: String, done: Boolean, lay: SignInLayout, tv: Boolean) {
    // Every size below is scaled by k through phoneFirstU or phoneFirstT.
    val k = lay.k
    // lay.qrPx is in pixels, so it is turned into Dp with the current density to give the plate
    // exactly that many pixels; at density 2, 300 px becomes 150 dp.
    val qrPx = with(LocalDensity.current) { lay.qrPx.toDp() }
    val captionF = if (tv) 20f else 17f
    val stepF = if (tv) 18f else 15f
    val steps = listOf(
        "Scan the code with your phone camera",
        "Type your app code",
        if (tv) "This TV signs in by itself" else "This computer signs in by itself",
    )

    // Shared blocks, placed differently by the two layouts.
    val title: @Composable (TextAlign) -> Unit = { a -> CardTitle(k, a) }
    // Blocks take their alignment as a parameter so the same content serves the centered column
    // and the start-aligned row.
    val noCam: @Composable (TextAlign) -> Unit = { a -> CaptionText(appId, captionF, k) { align = a } }
    val plate: @Composable () -> Unit = { CodePlate(k, qrPx, appId, lay, done, stepF) }
    val stepStyle = Type.xs.copy(
        color = Color(0xFFDFE2EA),
        fontSize = phoneFirstT(k, 22f),
        fontWeight = FontWeight.Medium,
        lineHeight = phoneFirstT(k, 28.6f),
    )

    if (lay.col) {
        // Narrow column, stacked top to bottom: title, the QR plate right under it, the
        // steps, camera caption last.
        Column(
            Modifier.widthIn(max = phoneFirstU(k, 620f)),
            verticalArrangement = Arrangement.spacedBy(phoneFirstU(k, 22f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            title(TextAlign.Center)
            plate()
            // Steps share the width equally, each with a centered label.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(phoneFirstU(k, 14f)),
                verticalAlignment = Alignment.Top,
            ) {
                steps.forEachIndexed { i, s ->
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(phoneFirstU(k, 10f)),
                    ) {
                        StepBadge(i, phoneFirstU(k, 48f), phoneFirstU(k, 24f), phoneFirstU(k, 14f))
                        // The column keeps the 1.3 line-height ratio of stepStyle at a smaller
                        // size: 18 × 1.3 = 23.4, matching 22 × 1.3 = 28.6.
                        Label(
                            s,
                            stepStyle.copy(
                                fontSize = phoneFirstT(k, 18f),
                                textAlign = TextAlign.Center,
                                lineHeight = phoneFirstT(k, 23.4f),
                            ),
                            maxLines = 3,
                        )
                    }
                }
            }
            // Short windows drop the camera caption.
            if (!lay.short) noCam(TextAlign.Center)
        }
    } else {
        // Wide: title, steps and camera caption in a fixed-width column beside the code plate.
        Row(
            horizontalArrangement = Arrangement.spacedBy(phoneFirstU(k, 56f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed width, scaled by k, keeps the plate's position independent of how long the
            // title or steps are.
            Column(
                Modifier.width(phoneFirstU(k, 360f)),
                verticalArrangement = Arrangement.spacedBy(phoneFirstU(k, 30f)),
                horizontalAlignment = Alignment.Start,
            ) {
                title(TextAlign.Start)
                Column(verticalArrangement = Arrangement.spacedBy(phoneFirstU(k, 20f)), horizontalAlignment = Alignment.Start) {
                    steps.forEachIndexed { i, s ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(phoneFirstU(k, 18f)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Badges here are larger than the column's 48/24/14 because the wide
                            // layout has room beside the plate.
                            StepBadge(i, phoneFirstU(k, 58f), phoneFirstU(k, 28f), phoneFirstU(k, 16f))
                            // The weight lets the label take only the width left after the badge,
                            // so long steps wrap within three lines instead of widening the fixed
                            // column.
                            Label(
                                s,
                                stepStyle,
                                modifier = Modifier.weight(1f),
                                maxLines = 3,
                            )
                        }
                    }
                }
                noCam(TextAlign.Start)
            }
            plate()
        }
    }
}
