package com.zalrizo.desktop.data

import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder

/** A QR symbol: [size]×[size] modules, `q[x, y]` true for a dark one (quiet zone not included). */
class QrCode private constructor(private val m: ByteMatrix) {
    /**
     * The matrix is square, so the width is also the height.
     */
    val size: Int get() = m.width

    /**
     * The encoder marks dark modules with 1; every other value reads as light.
     */
    operator fun get(x: Int, y: Int): Boolean = m.get(x, y).toInt() == 1

    companion object {
        /** Encodes [text] as UTF-8 at error correction level M. */
        fun encode(text: String): QrCode =
            QrCode(Encoder.encode(text, ErrorCorrectionLevel.M, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")).matrix)
    }
}
