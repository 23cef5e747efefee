/*
 * Turns an artwork URL into a pair of blurred, colour-graded bitmaps (WashArt) and keeps the last
 * 16 results in a small LRU map. make() checks that map first. On a miss it switches to
 * Dispatchers.Default, loads a 300-size variant of the image through Coil's singleton loader at
 * 320×180, wraps it as a Skia image and renders it twice through soft(), using colour matrices
 * built by grade(). Any load or render failure yields null, and nothing is stored. Every read and
 * write of the map is synchronized on the map itself.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import com.zalrizo.desktop.data.Art

object Wash {
    /**
     * Access-ordered (the third argument is true), so even a get reorders entries, which is why
     * reads are locked too. removeEldestEntry then drops the least recently used entry once a 17th
     * is added.
     */
    private val cache = object : java.util.LinkedHashMap<String, WashArt>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, WashArt>?) = size > 16
    }

    fun cached(url: String): WashArt? = synchronized(cache) { cache[url] }

    suspend fun make(url: String): WashArt? {
        // Two concurrent misses for the same URL both render, and the later store replaces the
        // earlier result.
        cached(url)?.let { return it }
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Default) {
            val art = runCatching {
                // Small source keeps the blur cheap.
                val req = ImageRequest.Builder(PlatformContext.INSTANCE)
                    .data(Art.sized(url, 300)).size(320, 180).build()
                val out = SingletonImageLoader.get(PlatformContext.INSTANCE).execute(req)
                // A non-success result returns null from runCatching, and exceptions also end as
                // null through getOrNull().
                val img = (out as? SuccessResult)?.image ?: return@runCatching null
                val src = org.jetbrains.skia.Image.makeFromBitmap(img.toBitmap())
                // Wash: strongly blurred, saturated and dimmed.
                val wash = soft(src, 160, 90, sigma = 7f,
                    matrix = grade(saturation = 1.5f, brightness = 0.42f))
                // Frost: a lighter blur at full size, mildly saturated, at full brightness.
                val frost = soft(src, 320, 180, sigma = 4.5f,
                    matrix = grade(saturation = 1.3f, brightness = 1.0f))
                // Wash is drawn at 160×90, half the 320×180 size of Frost, so its blur covers
                // relatively more of the picture.
                WashArt(wash, frost)
            }.getOrNull()
            // Store under the URL so cached() finds it next time.
            if (art != null) synchronized(cache) { cache[url] = art }
            art
        }
    }

    // Draws the source scaled to w×h on a raster surface, through a blur filter plus a
    // saturation/brightness colour matrix.
    private fun soft(src: org.jetbrains.skia.Image, w: Int, h: Int,
                     sigma: Float, matrix: FloatArray): ImageBitmap {
        val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(w, h)
        val paint = org.jetbrains.skia.Paint().apply {
            // CLAMP repeats edge pixels under the blur instead of sampling transparency, so the
            // borders stay opaque.
            imageFilter = org.jetbrains.skia.ImageFilter.makeBlur(sigma, sigma,
                org.jetbrains.skia.FilterTileMode.CLAMP, null, null)
            colorFilter = org.jetbrains.skia.ColorFilter.makeMatrix(
                org.jetbrains.skia.ColorMatrix(*matrix))
        }
        // The full source is stretched into the full w×h surface, so a source that is not 16:9 is
        // distorted rather than cropped.
        surface.canvas.drawImageRect(src,
            org.jetbrains.skia.Rect.makeWH(src.width.toFloat(), src.height.toFloat()),
            org.jetbrains.skia.Rect.makeWH(w.toFloat(), h.toFloat()),
            org.jetbrains.skia.SamplingMode.LINEAR, paint, true)
        return surface.makeImageSnapshot().toComposeImageBitmap()
    }

    /** Luminance saturation matrix × brightness, in Skia's 20-float row layout. */
    private fun grade(saturation: Float, brightness: Float): FloatArray {
        val s = saturation; val b = brightness
        // Each colour row sums to b, so grey stays grey and is only scaled by b. With s=1.5 and
        // b=0.42 the red row is about 0.585, -0.150, -0.015, and grey 200 becomes 84. Alpha passes
        // through unchanged and the offsets are zero.
        return floatArrayOf(
            (0.213f + 0.787f * s) * b, (0.715f - 0.715f * s) * b, (0.072f - 0.072f * s) * b, 0f, 0f,
            (0.213f - 0.213f * s) * b, (0.715f + 0.285f * s) * b, (0.072f - 0.072f * s) * b, 0f, 0f,
            (0.213f - 0.213f * s) * b, (0.715f - 0.715f * s) * b, (0.072f + 0.928f * s) * b, 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        )
    }
}
