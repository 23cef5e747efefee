/*
 * Switches the app language with L.apply and checks what follows from it: text direction,
 * localized weekday and month names from Dates.format, isolation of left-to-right pieces, and
 * translated format strings. A third test draws the sign-in QR code as pixels and decodes it with
 * ZXing, to prove it carries the phone-page URL.
 */
package com.zalrizo.desktop.ui

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.data.DeviceUrls
import com.zalrizo.desktop.data.QrCode
import java.time.LocalDate
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LangQrTest {
    /**
     * L holds the language globally, so it is set back to English after each test for the tests
     * that expect English text.
     */
    @AfterTest fun english() = L.apply(Context.app, "en")

    @Test
    fun theChosenLanguageSetsDirectionAndDateNames() {
        val day = LocalDate.of(2026, 3, 2)
        L.apply(Context.app, "ar")
        assertTrue(L.rtl)
        assertEquals("الاثنين 2 مارس", Dates.format(day, "EEEE d MMMM"))
        // ltrPiece wraps the text in the Unicode left-to-right isolate and pop-isolate marks, so
        // an episode code keeps its order inside Arabic text.
        assertEquals("\u2066S01E03\u2069", ltrPiece("S01E03"))
        L.apply(Context.app, "fr")
        assertFalse(L.rtl)
        assertEquals("lun. 2 mars 2026", Dates.format(day, "EEE d MMMM yyyy"))
        assertEquals("3 films", trf("%d films", 3))
    }

    @Test
    fun theChosenLanguageTableTranslatesTheTexts() {
        L.apply(Context.app, "fr")
        assertEquals("Paramètres", tr("Settings"))
        assertEquals("Saison 2", trf("Season %s", 2))
    }

    @Test
    fun theSignInQrReadsBackAsThePhonePage() {
        val url = DeviceUrls.phonePage("APP-42")
        val q = QrCode.encode(url)
        // Each module becomes a 4 by 4 block of pixels, with a 4-module white quiet zone on every
        // side. A 25-module code gives a side of (25 + 8) × 4 = 132 pixels.
        val cell = 4; val quiet = 4; val side = (q.size + 2 * quiet) * cell
        val px = IntArray(side * side) { i ->
            val x = i % side / cell - quiet; val y = i / side / cell - quiet
            // Dark modules become opaque black ARGB, and -1 is opaque white.
            if (x in 0 until q.size && y in 0 until q.size && q[x, y]) 0xFF000000.toInt() else -1
        }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(side, side, px))))
        assertEquals(url, read.text)
    }
}
