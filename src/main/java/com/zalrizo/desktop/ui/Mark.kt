package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color

/** A coloured dot with an optional code, flag and icon. */
internal data class Mark(val dot: Color, val code: String = "", val flag: String = "", val icon: String = "")
