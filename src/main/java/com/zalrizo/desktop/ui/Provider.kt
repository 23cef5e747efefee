package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color

// A provider matched by name, with the gradient colours and logo used to tell it apart.
internal data class Provider(val name: String, val re: Regex, val colors: List<Color>, val logo: String)
