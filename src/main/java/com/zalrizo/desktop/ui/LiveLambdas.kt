/*
 * Holds one shared composable that draws a small close icon in the ink3 tint.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

val closeIcon: @Composable (Press) -> Unit = {
    Icon("close", 14.dp, tint = Pal.ink3)
}
