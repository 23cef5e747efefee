package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem

/**
 * A card 320.dp wide, for example, is 180.dp tall.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CjCard(session: Session, item: BItem, series: Boolean, width: Dp = Cj.CardW, badge: Badge? = Badge.None, progress: Float = -1f, onClick: (() -> Unit)? = null) {
    // The card's height follows from its width at a 16:9 aspect ratio.
    val h = width * 9f / 16f
    // Per-card menu state, reset when the item or its kind changes.
    val id = item.id
    val menu = remember(id, series) { mutableStateOf(false) }
    // Kept in a one-slot array rather than in state, so storing the latest layout coordinates on
    // every layout pass does not trigger recomposition.
    val where = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Time of the last pointer move in epoch milliseconds, stored the same way so that frequent
    // moves cause no recomposition.
    val moved = remember { longArrayOf(0L) }
    // Without an explicit handler the card opens the show or movie page.
    val open: () -> Unit = onClick ?: remember(session, series, item) {
        { session.open(if (series) Route.Show(item.id) else Route.Movie(item.id)) }
    }
    // Only a press with the secondary button down opens the menu.
    var b = Modifier.onGloballyPositioned { where[0] = it }.onPointerEvent(PointerEventType.Move) { moved[0] = System.currentTimeMillis() }.onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) menu.value = true }
    Box(b, contentAlignment = Alignment.TopStart) {
        // The context menu is drawn inside the card's own box while it is open.
        if (menu.value) PosterMenu(session, item, series, { menu.value = false })
        Pressable(onClick = open) { press -> Box(Modifier.size(width, h)) }
    }
}
