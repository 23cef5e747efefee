/*
 * Draws a poster card that runs onClick on a plain click and can show a My-list menu driven by
 * press events, plus small helpers for picking hero billboard items. The menu's open flag is a
 * remembered MutableState that is read and cleared through the helper pair above the card. It is
 * also handed to the press handler. Hero candidates leave out items whose category is in the adult
 * set or whose name isAdult flags.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.isAdult

private fun posterMenuOpen(menu: MutableState<Boolean>): Boolean = menu.value
private fun setPosterMenuOpen(menu: MutableState<Boolean>, open: Boolean) { menu.value = open }

/** Poster card with a My-list context menu. Plain click = open. */
@Composable
internal fun PosterCard(
    item: BItem, width: Dp = 160.dp, prefetch: (() -> Unit)? = null,
    series: Boolean? = null, onClick: () -> Unit,
) {
    val session = localMenuSession.current
    // Keyed on item.id and series, so a card reused for another item starts with the menu closed.
    val menu = remember(item.id, series) { mutableStateOf(false) }
    // Press events decide whether the My-list menu opens.
    val press = remember(series, session, menu) {
        { scope: AwaitPointerEventScope, e: PointerEvent ->
            posterPointer(series, session, menu, scope, e) }
    }
    Box(Modifier.onPointerEvent(PointerEventType.Press) { press(this, it) }) {
        // The menu needs both a session and a known series value; if either is null it stays
        // hidden even while the flag is true.
        if (posterMenuOpen(menu) && session != null && series != null) {
            // Remembered per menu state, so PosterMenu gets the same close callback across
            // recompositions.
            val onClose = remember(menu) { { setPosterMenuOpen(menu, false) } }
            PosterMenu(session, item, series, onClose)
        }
        Pressable(onClick) { posterContent(prefetch, width, item, it) }
    }
}


// ---- Hero billboard ---------------------------------------------------------

private fun heroCandidate(adult: Set<String>, it: BItem) =
    it.cat !in adult && !isAdult(it.name)
private fun heroItemOf(item: MutableState<HeroItem?>): HeroItem? = item.value
private fun setHeroItem(item: MutableState<HeroItem?>, value: HeroItem?) { item.value = value }
