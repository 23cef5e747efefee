package com.zalrizo.desktop.play

import com.sun.jna.Pointer
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

internal class Frame(w: Int, h: Int) {
    val bitmap = Bitmap().also { b ->
        // Video frames carry no alpha, so the bitmap is allocated opaque
        check(b.allocPixels(ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.OPAQUE)))
        { "no memory for a preview picture" }
    }
    /**
     * Rows may be padded, so writes must step by this stride, not by width times 4.
     */
    val stride: Int = bitmap.rowBytes
    /**
     * Valid only while the bitmap lives and its pixels are not reallocated.
     */
    val ptr: Pointer = Pointer(checkNotNull(bitmap.peekPixels()).addr)  // points into the bitmap's own pixels
}
