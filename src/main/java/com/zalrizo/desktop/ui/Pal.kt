/*
 * One shared object holds the app's fixed palette as Compose colours, read directly by name
 * wherever a colour is needed.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color

object Pal {
    /**
     * Each literal is 0xAARRGGBB, and the leading FF makes every colour here fully opaque.
     */
    val bg       = Color(0xFF050505)
    val surface  = Color(0xFF141416)
    val surface2 = Color(0xFF18181B)
    val surface3 = Color(0xFF0D0D10)
    val line     = Color(0xFF1F1F23)
    val line2    = Color(0xFF2E2E34)
    val red      = Color(0xFFFF2B2B)
    val redSoft  = Color(0xFFFF5A5A)
    val white    = Color(0xFFFFFFFF)
    val ink2     = Color(0xFFD4D4D8)
    val ink3     = Color(0xFFA1A1AA)
    val ink4     = Color(0xFF71717A)
    val green    = Color(0xFF4ADE80)
    val amber    = Color(0xFFFFB547)
    val blue     = Color(0xFF60A5FA)
    val teal     = Color(0xFF2DD4BF)
    val magenta  = Color(0xFFE879F9)
    val hover    = Color(0xFF1F1F24)
}
