/*
 * Shows an update as a compact card or a full-screen prompt; the prompt drives the download and
 * install through go. UpdatePrompt owns two remembered states, progress and error, and go's
 * coroutine writes both. The on-screen branch follows progress: a negative value shows the notes
 * and buttons, and zero or more shows the percentage and bar. Updates.download must return a file
 * before Updates.install runs. Any exception sets progress back to -1 and fills error, so the
 * buttons return with "Try again".
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.AppRelease
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UpdateReadyCard(
    version: String,
    modifier: Modifier = Modifier,
    onLater: () -> Unit,
    onUpdate: () -> Unit,
) {
    // Compact card: a refresh mark on a red tile, the version, and two buttons.
    Row(
        modifier
            .width(420.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(Pal.surface)
            .border(1.dp, Pal.line2, RoundedCornerShape(18.dp))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)).background(Color(0x24FF2B2B /*red 0.14*/)),
            contentAlignment = Alignment.Center,
        ) { Icon("refresh", 28.dp, Pal.red) }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column whatever width the fixed 420dp row has left after the
        // 72dp tile and the 16dp spacer.
        Column(Modifier.weight(1f)) {
            Label(
                "${tr("UPDATE")}  ·  ${trf("VERSION %s", version)}",
                Type.xs.copy(color = Pal.red, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp),
            )
            Spacer(Modifier.height(3.dp))
            Label("Update ready", Type.lg.copy(fontSize = 17.sp))
            Label("It takes a few seconds. Nothing to install.", Type.xs.copy(color = Pal.ink3))
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The card keeps no state of its own, so both buttons only call back and the
                // caller decides what updating or postponing means.
                Pill("Update now", primary = true, onClick = { onUpdate() })
                Pill("Not now", onClick = { onLater() })
            }
        }
    }
}

/**
 * The update screen.
 *
 * **Update now** downloads the release with [Updates.download], showing the
 * progress, and then hands the file to [Updates.install]. A failure shows its
 * message and offers to try again.
 *
 * **Later** (or Escape) dismisses the prompt, unless [Updates.required] says
 * the release is required; then there is no way to dismiss it.
 */
@Composable
fun UpdatePrompt(r: AppRelease, onLater: () -> Unit) {
    // The scope is tied to this composable, so a download that go launches is cancelled if the
    // prompt leaves the composition.
    val scope = rememberCoroutineScope()
    // -1 means idle. During a download the value runs from 0 to 1. go also reads it as a guard
    // against starting a second download.
    val progress = remember { mutableStateOf(-1f) }      // ≥ 0 while downloading
    // An empty string means no failure. Any text switches the main button to "Try again" and is
    // shown under the notes.
    val error = remember { mutableStateOf("") }
    // This is re-evaluated on every recomposition, and it decides both whether Escape works and
    // whether "Later" appears.
    val required = Updates.required(r)

    // Escape does nothing while a download runs (progress ≥ 0) or when the release is required.
    // Otherwise it dismisses the prompt.
    EscBox(onEsc = { if (!required && progress.value < 0f) onLater() }) {
        Box(Modifier.fillMaxSize().background(Color(0xD907090F)), contentAlignment = Alignment.Center) {
            Row(
                Modifier
                    .width(720.dp)
                    .background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                    .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                    .padding(34.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Image(painter = painterResource("img/brand_logo.png"), contentDescription = null,
                        modifier = Modifier.height(26.dp))
                    Label(trf("VERSION %s", r.version), Type.xs.copy(color = Pal.redSoft))
                    Label(if (progress.value >= 0f) "Downloading the update…" else "A new version is ready", Type.xl)
                    if (progress.value >= 0f) {
                        // The fraction is scaled and truncated, for example 0.437 gives 43.7,
                        // which shows as "43 %".
                        Label("${(progress.value * 100).toInt()} %", Type.hero)
                        // The progress bar.
                        Box(Modifier.fillMaxWidth().height(10.dp)
                            .background(Pal.line2, RoundedCornerShape(5.dp))) {
                            // The 0.02 floor keeps a thin red sliver visible at 0 progress. Values
                            // above 1 are capped at full width.
                            Box(Modifier.fillMaxWidth(progress.value.coerceIn(0.02f, 1f)).height(10.dp)
                                .background(Pal.red, RoundedCornerShape(5.dp)))
                        }
                        Label("The installer opens next. Your sign-in and favourites stay.", Type.sm.copy(color = Pal.ink2), lines = 2)
                    } else {
                        // Blank notes are skipped entirely rather than leaving an empty line.
                        if (r.notes.isNotBlank()) Label(r.notes, Type.md.copy(color = Pal.ink2), lines = 4)
                        if (error.value.isNotEmpty()) Label(error.value, Type.sm.copy(color = Pal.redSoft), lines = 2)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            Pill(if (error.value.isEmpty()) "Update now" else "Try again", icon = "refresh", primary = true,
                                onClick = { go(scope, progress, error, r) })
                            // With a required release this button is absent and Escape is blocked,
                            // so the only way forward is updating.
                            if (!required) Pill("Later", onClick = { onLater() })
                        }
                    }
                    Label("From downloads.example · checked before installing", Type.xs.copy(color = Pal.ink4))
                }
                Spacer(Modifier.width(20.dp))
                Image(painter = painterResource("img/tivi_happy.png"), contentDescription = null,
                    modifier = Modifier.size(120.dp))
            }
        }
    }
}

private fun go(scope: CoroutineScope, progress: MutableState<Float>,
               error: MutableState<String>, r: AppRelease) {
    if (progress.value >= 0f) return      // a second click must not fetch twice
    // Setting progress to 0 before the coroutine starts moves the screen to the download view at
    // once and makes the guard above reject further clicks.
    progress.value = 0f; error.value = ""
    scope.launch {
        try {
            // Each progress report from the download is written straight into the state, which
            // recomposes the percentage and the bar.
            val file = Updates.download(r) { progress.value = it }
            // Installing starts only after the download returns a file. On success neither state
            // is reset here, so the screen stays in the download view.
            Updates.install(file)
        } catch (e: Exception) {
            // This fallback covers exceptions whose message is null.
            error.value = e.message ?: tr("The update did not finish.")
            // Returning to -1 brings back the buttons and Escape so the user can retry or leave.
            progress.value = -1f
        }
    }
}
