/*
 * Small composable pieces for a scrolling row: a title action label and a round arrow button, both
 * recolored by the press's lit flag, plus readers for back/forward state and a helper that feeds
 * items to a lazy row.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun rowTitleAction(action: String, p: Press) {
    // A lit press shows the label white; otherwise it uses ink3.
    Label("$action ›", Type.sm.copy(color = if (p.lit) Pal.white else Pal.ink3))
}

// Content of the horizontal lazy row: one cell per item.
private fun <T> scrollRowItems(items: List<T>, content: @Composable (T) -> Unit, lazyRow: LazyListScope) {
    // No keys are given, so items are identified by position.
    lazyRow.items(items) { content(it) }
}

/**
 * Read during composition, this value makes the caller recompose when it changes.
 */
private fun canBack(canBackState: State<Boolean>): Boolean = canBackState.value

private fun canFwd(canFwdState: State<Boolean>): Boolean = canFwdState.value

@Composable
private fun arrowContent(t: String, p: Press) {
    Box(
            modifier = Modifier
            .size(46.dp)
            .background(if (p.lit) Pal.white else Color(0xD90A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(50)),
    contentAlignment = Alignment.Center,
    ) { Label(t, Type.xl.copy(color = if (p.lit) Pal.bg else Pal.white)) }
}
