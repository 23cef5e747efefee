@file:JvmName("ThemeKt")

package com.zalrizo.desktop.ui

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font

// Type faces bundled in the app resources: Jakarta in five weights, Bricolage in extra bold only.
val Jakarta = FontFamily(
    Font("font/jakarta_400.ttf", FontWeight.Normal),
    Font("font/jakarta_500.ttf", FontWeight.Medium),
    Font("font/jakarta_600.ttf", FontWeight.SemiBold),
    Font("font/jakarta_700.ttf", FontWeight.Bold),
    Font("font/jakarta_800.ttf", FontWeight.ExtraBold),
)
/**
 * Only one weight is bundled, so any other requested weight falls back to this extra bold file.
 * Jakarta likewise has nothing lighter than 400.
 */
val Bricolage = FontFamily(Font("font/bricolage_800.ttf", FontWeight.ExtraBold))
