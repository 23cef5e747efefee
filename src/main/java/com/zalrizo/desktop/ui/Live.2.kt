package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun CopyNote(modifier: Modifier) {
    var show by remember { mutableStateOf(false) }
    // Shows the note for six seconds each time a new note time is set.
    LaunchedEffect(CopyPick.noteAt) {
        // A change to noteAt cancels this effect mid-delay and restarts it, so the six seconds
        // count from the latest note. A zero or negative noteAt leaves the note hidden.
        if (CopyPick.noteAt > 0) { show = true; delay(6000); show = false }
    }
    // Returning early keeps the pill out of the layout entirely, so it takes no space while
    // hidden.
    if (!show) return
    Row(
        modifier
            .background(Color(0xE00A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("refresh", 16.dp)
        Spacer(Modifier.width(10.dp))
        Label(CopyPick.note, Type.md)
    }
}
