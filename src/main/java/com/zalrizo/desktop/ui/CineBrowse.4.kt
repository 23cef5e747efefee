package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Choice dropdown: a pill that opens a menu of options. Picking an option
// reports it and closes the menu; dismissing the menu returns focus to the main view.
@Composable
private fun <T> Choice(text: String, set: Boolean, options: List<Pair<T, String>>, chosen: T,
                       minWidth: Dp, onPick: (T) -> Unit) {
    // Open state lives only in this composition and starts closed whenever the Choice is first
    // composed.
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        CjDropPill(text, set, minWidth, open = open, onClick = { open = true })
        EscCloses(open) { open = false }
        DropdownMenu(expanded = open, onDismissRequest = { open = false; MainFocus.restore() },
            modifier = Modifier.background(Cj.menu).width(240.dp).heightIn(max = 380.dp)) {
            for ((t, name) in options) {
                // Picking sets open to false directly, so onDismissRequest and its
                // MainFocus.restore() do not run on this path.
                DropdownMenuItem(onClick = { onPick(t); open = false }) {
                    // The highlight uses equality with chosen, so every option equal to it is bold
                    // and accented, and none are if chosen matches no option.
                    Text(
                        name,
                        fontSize = 13.sp,
                        color = if (t == chosen) Cj.accentHi else Cj.muted,
                        fontWeight = if (t == chosen) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp))
                }
            }
        }
    }
}
