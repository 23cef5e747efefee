package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Stage

@Composable
private fun Preparing(s: Stage.Preparing) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Image(painterResource("img/brand_logo.png"), null, Modifier.height(44.dp))
    Spacer(Modifier.height(34.dp))
    Spinner(size = 52.dp)
    Spacer(Modifier.height(26.dp))
    // A positive step switches to the three-row progress view. Zero or below shows s.text, or
    // "Loading…" when it is empty.
    Label(if (s.step > 0) "Getting your app ready" else s.text.ifEmpty { "Loading…" }, Type.xl)
    if (s.step > 0) {
        Spacer(Modifier.height(6.dp))
        Label("This happens once. Next time the app opens at once.", Type.md.copy(color = Pal.ink3))
        Spacer(Modifier.height(24.dp))
        // done is read by position (0 Channels, 1 Movies, 2 Series). A list shorter than three
        // leaves the rest unfinished instead of failing.
        listOf("Channels" to s.done.getOrNull(0), "Movies" to s.done.getOrNull(1), "Series" to s.done.getOrNull(2))
            .forEachIndexed { i, (name, done) ->
                Row(
                    Modifier.width(460.dp).padding(vertical = 5.dp)
                        .background(Pal.surface, RoundedCornerShape(14.dp))
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(10.dp).background(
                        when {
                            done != null -> Pal.green
                            // step is 1-based, so step 2 marks Movies (index 1) as in progress. A
                            // finished row stays green even when it matches step.
                            i + 1 == s.step -> Pal.red
                            else -> Pal.line2
                        }, RoundedCornerShape(50)))
                    Spacer(Modifier.width(14.dp))
                    Label(name, Type.lg, Modifier.weight(1f))
                    // A non-null done entry is itself the status text.
                    Label(done ?: if (i + 1 == s.step) "Downloading…" else "Waiting",
                        Type.md.copy(color = if (done != null) Pal.green else Pal.ink3))
                }
            }
    }
}
