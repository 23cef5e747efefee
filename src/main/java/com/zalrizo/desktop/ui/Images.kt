/*
 * Shows remote images through one app-wide Coil loader with memory and disk caches, falling back
 * to a gradient title card when there is no URL or the load fails. setupImages registers the
 * loader factory, and each Picture then builds a request sized in pixels to its own box, using a
 * state flag that its error callback flips to reveal the fallback.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.compose.AsyncImage
import coil3.compose.AsyncImagePainter
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.ImageRequest
import coil3.request.crossfade

import com.zalrizo.desktop.Context

import java.io.File

import okio.Path.Companion.toOkioPath

fun setupImages() {
    // The factory gets 192 MiB of memory cache and 300 MiB of disk cache under the app's files
    // directory in an "images" folder.
    SingletonImageLoader.setSafe { ctx ->
        ImageLoader.Builder(ctx)
            .memoryCache { MemoryCache.Builder().maxSizeBytes(192 * 1024 * 1024).build() }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(Context.app.filesDir, "images").toOkioPath())
                    .maxSizeBytes(300L * 1024 * 1024)
                    .build()
            }
            .crossfade(true)
            .build()
    }
}

@Composable
fun Picture(
    url: String,
    w: Dp,
    h: Dp,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    align: Alignment = Alignment.Center,
    title: String? = null,
) {
    // Converting dp to pixels here lets Coil decode at display size, so 100.dp at density 2.0
    // becomes a 200 px target.
    val density = LocalDensity.current
    val wp = with(density) { w.roundToPx() }
    val hp = with(density) { h.roundToPx() }
    // Fit can leave empty bands around the image, so the surface background is applied only for
    // the other scale modes.
    Box(
        modifier = if (scale == ContentScale.Fit) modifier else modifier.background(Pal.surface2),
        contentAlignment = Alignment.Center,
    ) {
        // Keyed on url, so a new URL clears an earlier failure, while a blank URL counts as failed
        // at once.
        val failed = remember(url) { mutableStateOf(url.isBlank()) }
        // With no title, a failed image leaves only the box background showing.
        if (failed.value && title != null) TitleArt(title)
        if (url.isNotBlank()) {
            // The request is rebuilt only when the URL or the pixel size changes.
            val request = remember(url, wp, hp) {
                ImageRequest.Builder(PlatformContext.INSTANCE).data(url).size(wp, hp).build()
            }
            // Remembering the callback keeps the same lambda across recompositions while it still
            // writes to this URL's flag.
            val onError = remember(failed) {
                { _: AsyncImagePainter.State.Error -> failed.value = true }
            }
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                onError = onError,
                alignment = align,
                contentScale = scale,
            )
        }
    }
}

@Composable
private fun TitleArt(title: String) {
    // Fills the parent Picture box, drawn beneath the image.
    Box(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Pal.surface2, Color(0xFF3A1216)))),
        contentAlignment = Alignment.Center,
    ) {
        Label(
            title,
            Type.md.copy(color = Pal.white, textAlign = TextAlign.Center),
            Modifier.padding(14.dp),
            4,
        )
    }
}
