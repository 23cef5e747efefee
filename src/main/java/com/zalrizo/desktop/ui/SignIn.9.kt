package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.data.DeviceUrls
import com.zalrizo.desktop.data.appIdText
import java.util.Locale

// This file shows part of the SignIn top-level declarations: the phone-first sign-in panel
// that draws the QR code, the signed-in confirmation and the app ID. The helpers it uses
// are declared elsewhere in the file:
// fun QrImage(text: String, cell: Int, modifier: Modifier)
// private fun phoneDp(k: Float, v: Float): Dp
// private fun phoneSp(k: Float, v: Float): TextUnit

/** Card of the phone-first panel: the QR code (dimmed with a check mark once signed in) above the app ID. */
@Composable
private fun PhoneFirstCard(k: Float, qr: Dp, appId: String, lay: SignInLayout, done: Boolean, labelF: Float) {
    Column(
        modifier = Modifier
            .background(Color(0xFF0E1118), RoundedCornerShape(phoneDp(k, 36f)))
            .border(1.dp, Color(0xFF2A3044), RoundedCornerShape(phoneDp(k, 36f)))
            .padding(phoneDp(k, 28f)),
        verticalArrangement = Arrangement.spacedBy(phoneDp(k, 18f)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The clip rounds the corners of both the QR and the overlay.
        Box(Modifier.size(qr).clip(RoundedCornerShape(phoneDp(k, 14f)))) {
            QrImage(DeviceUrls.phonePage(appId), lay.cell, Modifier.fillMaxSize())
            if (done) {
                // matchParentSize overlays the QR exactly without changing the Box size, and the
                // dim is mostly opaque so the code stays faintly visible.
                Box(
                    Modifier.matchParentSize().background(Color(0xEB0A0B10)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The badge is 22% of the QR side, e.g. 66dp for 300dp; 50 percent corners
                        // make it a circle.
                        Box(
                            Modifier.size(qr * 0.22f).background(Color(0xFF34C759), RoundedCornerShape(50)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Label("\u2713", Type.lg.copy(fontSize = phoneSp(k, 48f)))
                        }
                        Spacer(Modifier.height(phoneDp(k, 16f)))
                        // The translated sentence keeps its trailing check mark, which the badge
                        // above already draws, so it is cut off here along with the space before
                        // it; a translation without that suffix passes through unchanged.
                        Label(
                            tr("Signed in from your phone \u2713").removeSuffix("\u2713").trim(),
                            Type.lg.copy(fontSize = phoneSp(k, 30f), textAlign = TextAlign.Center),
                            Modifier.padding(horizontal = phoneDp(k, 16f)),
                            3,
                        )
                    }
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Locale.ROOT keeps the uppercasing independent of the user's locale. Letter spacing
            // is 14% of the label size, e.g. labelF 20 gives 2.8.
            Label(
                tr("App ID").uppercase(Locale.ROOT),
                Type.xs.copy(
                    color = Pal.ink3,
                    fontSize = phoneSp(k, labelF),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = phoneSp(k, labelF * 0.14f),
                ),
            )
            // Forced left-to-right so the ID keeps its order under right-to-left locales.
            Label(
                appIdText(appId),
                Type.lg.copy(
                    fontSize = phoneSp(k, 44f),
                    letterSpacing = phoneSp(k, 2f),
                    textDirection = TextDirection.Ltr,
                    lineHeight = phoneSp(k, 50f),
                ),
            )
        }
    }
}
