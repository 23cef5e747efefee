package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.zalrizo.desktop.Session

// Draws the sign-in wall: the wall image (loaded once, null if it can't be read) cropped to
// full size with a colour veil over it, then the screen's content in a BoxWithConstraints.
@Composable
private fun SignInWall() {
    val wall = remember {
        // A missing resource throws at the !! and an undecodable file throws in makeFromEncoded;
        // both end as null, so the screen still renders without the wall.
        runCatching {
            Session::class.java.getResourceAsStream("/img/signin_wall.webp")!!
                .use { org.jetbrains.skia.Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
        }.getOrNull()
    }
    // Read once so the veil direction and the content layout agree.
    val rtl = L.rtl
    if (wall != null) {
        Image(
            wall, null,
            Modifier.fillMaxSize().graphicsLayer { wallLayer(this) },
            contentScale = ContentScale.Crop
        )
        // Darkest at the start edge, fading across the width.
        val veil = listOf(
            Color(0xF706070C),
            Color(0xE606070C),
            Color(0xB806070C),
            Color(0x8C06070C)
        )
        // Mirror the veil for right-to-left languages.
        val side = Brush.horizontalGradient(if (rtl) veil.reversed() else veil)
        // Comes after the image so the veil paints over it.
        Box(Modifier.fillMaxSize().background(side))
    }
    // Drawn last so the content sits above the image and veil, and drawn even when the wall is
    // null.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        wallContent(wall, rtl, this)
    }
}
