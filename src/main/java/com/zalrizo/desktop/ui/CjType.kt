package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Tokens de tipografía.
object CjType {
    // Título de fila: 20/28 · bold · t90
    val row = TextStyle(color = Cj.t90, fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp)
    // Título de página: bricolage 44/50 · blanco
    val page = TextStyle(color = Color.White, fontFamily = Bricolage, fontSize = 44.sp, lineHeight = 50.sp)
    // Título de sección: 24/32 · bold · t90
    val section = TextStyle(color = Cj.t90, fontFamily = Jakarta, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 32.sp)
    // Cuerpo de UI: 14/20 · medium · t90
    val body = TextStyle(color = Cj.t90, fontFamily = Jakarta, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp)
    // Apoyo / meta / labels: 12/16 · medium · t80
    val small = TextStyle(color = Cj.t80, fontFamily = Jakarta, fontWeight = FontWeight.Medium, fontSize = 12.sp, lineHeight = 16.sp)
    // Título de tarjeta: bricolage 16/18 con sombra difusa de 8px
    val cardTitle = TextStyle(color = Color.White, fontFamily = Bricolage, fontSize = 16.sp, lineHeight = 18.sp,
        shadow = Shadow(color = Color(0xCC000000), blurRadius = 8f))
}
