package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.ImageBitmap

/** A selection's two paintings: the dimmed, heavily blurred Wash and a sharper Frost. */
class WashArt(
    val wash: ImageBitmap,
    val frost: ImageBitmap,
)
