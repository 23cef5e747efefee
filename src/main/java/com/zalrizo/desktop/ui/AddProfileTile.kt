/*
 * Renders an "Add profile" tile from a Press value: a 150dp rounded square outline holding a plus
 * icon, with a caption centred beneath it.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** “Add profile” tile. */
val addProfileTile: @Composable (Press) -> Unit = { pr ->
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The border is white while pr.lit is true and Pal.line2 otherwise; only the border reacts
        // to the press.
        Box(
            Modifier.size(150.dp).border(3.dp, if (pr.lit) Pal.white else Pal.line2, RoundedCornerShape(26.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon("plus", 50.dp, Pal.ink3) }
        Spacer(Modifier.height(14.dp))
        // The caption reuses the icon's Pal.ink3 colour over the Type.lg style.
        Label("Add profile", Type.lg.copy(color = Pal.ink3))
    }
}
