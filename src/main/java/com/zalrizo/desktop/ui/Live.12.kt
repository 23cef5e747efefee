package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/** Panel docked to the right edge over a dimmed scrim; tapping the scrim calls [onClose]. */
@Composable
fun BoxScope.SidePanel(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Declared first so the scrim sits beneath the panel and covers the whole parent, so a tap
    // anywhere outside the panel closes it.
    Box(Modifier.fillMaxSize().background(Color(0x7307090F))
        .pointerInput(Unit) { detectTapGestures { onClose() } })
    // Declared after the scrim so it draws on top and receives pointer events before the scrim.
    Column(
        Modifier.align(Alignment.CenterEnd).width(420.dp).fillMaxHeight()
            .background(Color(0xFA0D1019))
            // Swallows pointer events so taps inside the panel do not reach the scrim.
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
            .padding(26.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight takes the width left over, pinning the close button to the panel's right
            // edge.
            Label(title, size = Type.xl, modifier = Modifier.weight(1f))
            RoundIcon("close", onClick = onClose, size = 36.dp)
        }
        Spacer(Modifier.height(16.dp))
        content()
    }
}
