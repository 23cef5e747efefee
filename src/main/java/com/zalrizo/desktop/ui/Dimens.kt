/*
 * Fixed padding and three corner-radius sizes in dp, held as constants.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shared spacing + shape scale.
object Dim {
    val pad: Dp = 40.dp
    val radiusSm: Dp = 8.dp
    val radiusMd: Dp = 14.dp
    val radiusLg: Dp = 20.dp
}
