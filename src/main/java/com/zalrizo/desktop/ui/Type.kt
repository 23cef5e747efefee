/*
 * Holds shared text styles ordered from smallest to largest. The four Jakarta styles grow from 12
 * to 18 sp and get heavier at each step, while the two Bricolage display styles set only family,
 * size and colour.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Type scale: Bricolage for display sizes, Jakarta for body text. */
object Type {
    /**
     * This is the only style that uses the Pal.ink3 colour and Medium weight; every other style is
     * white.
     */
    val xs = TextStyle(fontFamily = Jakarta, fontSize = 12.sp, color = Pal.ink3, fontWeight = FontWeight.Medium)
    val sm = TextStyle(fontFamily = Jakarta, fontSize = 13.sp, color = Pal.white, fontWeight = FontWeight.SemiBold)
    val md = TextStyle(fontFamily = Jakarta, fontSize = 14.sp, color = Pal.white, fontWeight = FontWeight.Bold)
    val lg = TextStyle(fontFamily = Jakarta, fontSize = 18.sp, color = Pal.white, fontWeight = FontWeight.ExtraBold)
    val xl = TextStyle(fontFamily = Bricolage, fontSize = 26.sp, color = Pal.white)
    val hero = TextStyle(fontFamily = Bricolage, fontSize = 44.sp, color = Pal.white)
}
