package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color

/** A display tile: key, name, colours, images, item count and logo. */
internal data class Tile(
    val key: String,
    val name: String,
    val colors: List<Color> = emptyList(),
    val images: List<String> = emptyList(),
    val count: Int = 0,
    val logo: String = "",
)
