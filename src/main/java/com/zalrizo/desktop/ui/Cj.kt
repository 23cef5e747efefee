/*
 * Shared colour and size tokens; bg reuses Pal.bg, and the other colours are ARGB literals whose
 * top byte sets opacity.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

object Cj {
    val bg = Pal.bg
    // Blanco a opacidades.
    val t90 = Color(0xE6FFFFFF)
    val t80 = Color(0xCCFFFFFF)
    val t70 = Color(0xB3FFFFFF)
    val t60 = Color(0x99FFFFFF)
    val t50 = Color(0x80FFFFFF)
    val t40 = Color(0x66FFFFFF)
    /**
     * Low-alpha white fills: 0x0D is 13/255 (about 5%), and 0x1A is 26/255 (about 10%).
     */
    val s1 = Color(0x0DFFFFFF)
    val s2 = Color(0x1AFFFFFF)
    val line = Color(0x1AFFFFFF)
    /**
     * White at 0x12, which is 18/255 (about 7%).
     */
    val hair = Color(0x12FFFFFF)
    val nav = Color(0xFF141417)                    // barra superior
    val navUp = Color(0xFF18181C)
    val menu = Color(0xFF1A1A1D)
    val panel = Color(0xFF141414)
    val btn = Color(0xFFF2F2F2)
    val star = Color(0xFFFACC15)
    val pad = 64.dp          // padding horizontal
    val cardW = 300.dp       // ancho de tarjeta
    val gap = 12.dp          // gap entre tarjetas
    val navH = 88.dp         // altura barra superior
}
