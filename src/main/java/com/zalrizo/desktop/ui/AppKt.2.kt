package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import java.util.Date
import kotlinx.coroutines.delay

@Composable
private fun TopRight(session: Session, modifier: Modifier) {
    val now = remember { mutableStateOf(Date()) }
    // Refresh the clock every 20 seconds.
    LaunchedEffect(Unit) {
        // The loop ends only when this effect is cancelled as TopRight leaves composition; keyed
        // on Unit, it never restarts for a new session.
        while (true) {
            now.value = Date()
            delay(20_000)
        }
    }

    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The click lambda is remembered per session, so passing a different session rebuilds it
        // instead of refreshing the old one.
        Pill(
            label = if (session.refreshing != null) "Refreshing…" else "Refresh",
            systemImage = "refresh", onClick = remember(session) { { session.refreshLists() } })
        Spacer(Modifier.width(18.dp))
        Label(Times.hm(now.value.time), Type.xl)
    }
}
