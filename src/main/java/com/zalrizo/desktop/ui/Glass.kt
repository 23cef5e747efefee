package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color

/** Colores compartidos por los paneles translúcidos. */
internal object Glass {
    /**
     * Only the alpha byte differs; the lit variants are more opaque.
     */
    val fill = Color(0x12FFFFFF)    // relleno
    val fillLit = Color(0x26FFFFFF) // relleno activo
    val edge = Color(0x1FFFFFFF)    // borde
    val edgeLit = Color(0x4DFFFFFF) // borde activo
    val divider = Color(0x14FFFFFF)
    /**
     * Alpha 0x8C is about 55% white, matching the name; t85 is about 85%.
     */
    val t55 = Color(0x8CFFFFFF)
    val t85 = Color(0xD9FFFFFF)
    val gold = Color(0xFFFFC93C)
}
