package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session

/**
 * Asks before adult content is shown on the profile. When a parental PIN is
 * saved, it must be entered before the content shows.
 */
@Composable
fun AdultPrompt(session: Session) {
    val then = session.adultAsk ?: return
    // A saved parental PIN has to be entered to confirm.
    val hasPin = session.settings.pinHash.isNotEmpty()
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val pinFocus = remember { FocusRequester() }
    // Chord latch: the KeyDown arms and the matching KeyUp fires, so a key
    // already held down when the prompt opens does not answer it.
    var keyDown by remember { mutableStateOf<Key?>(null) }

    fun no() {
        session.adultAsk = null
    }

    fun yes() {
        // The saved hash is read again here, not taken from hasPin. A wrong PIN keeps the prompt
        // open and shows the error line.
        if (session.settings.pinHash.isNotEmpty() && !session.checkPin(pin)) {
            wrong = true
            return
        }
        // The request is cleared before the action runs, so if the action raises a new request,
        // that request is kept rather than wiped.
        session.adultAsk = null
        then()
    }

    // With a PIN, focus goes to the PIN field so typing lands there. Otherwise the backdrop takes
    // focus so Enter and Escape reach it. runCatching absorbs a focus request that fails.
    LaunchedEffect(Unit) { runCatching { if (hasPin) pinFocus.requestFocus() else focus.requestFocus() } }
    // A tap on the dimmed backdrop declines, like Escape.
    Box(
        Modifier.fillMaxSize().background(Color(0xD907090F))
            .focusRequester(focus).focusable().onPreviewKeyEvent { ev ->
                val key = when (ev.key) {
                    Key.Escape -> Key.Escape
                    // NumPadEnter is folded into Enter, so either Enter key arms and fires the
                    // same answer.
                    Key.Enter, Key.NumPadEnter -> Key.Enter
                    else -> return@onPreviewKeyEvent false
                }
                if (ev.type == KeyEventType.KeyDown) {
                    keyDown = key
                } else if (keyDown == key) {
                    keyDown = null
                    if (key == Key.Escape) no()
                    else yes()
                }
                // Enter and Escape are consumed on both down and up, so they never reach the PIN
                // field or anything behind the prompt.
                true
            }.pointerInput(Unit) { detectTapGestures { no() } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(540.dp).background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                .pointerInput(Unit) {}
                .padding(34.dp),
        ) {
            Box(
                Modifier.size(64.dp).background(Color(0x29FF2B2B), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painterResource("gicons/adult.svg"), null,
                    Modifier.size(36.dp), colorFilter = ColorFilter.tint(Pal.red),
                )
            }
            Spacer(Modifier.height(20.dp))
            Label("Show adult content?", Type.xl.copy(fontSize = 26.sp, fontWeight = FontWeight.ExtraBold))
            Spacer(Modifier.height(10.dp))
            Label(
                "Adult channels, films and series will show on this profile " +
                    "until you hide them again. For people over 18 only.",
                Type.md.copy(color = Pal.ink3), maxLines = 4,
            )
            if (hasPin) {
                Spacer(Modifier.height(18.dp))
                Box(Modifier.width(260.dp)) {
                    Field(
                        "Parental PIN", pin, "", modifier = Modifier.focusRequester(pinFocus),
                        secure = true,
                        onChange = { if (it.length <= 8 && it.all { ch -> ch.isDigit() }) { pin = it; wrong = false } },
                    )
                }
                Spacer(Modifier.height(6.dp))
                if (wrong) Label("That PIN is not right.", Type.sm.copy(color = Pal.redSoft))
                else Label("A parental PIN is set: they show until the app closes.", Type.xs.copy(color = Pal.ink4), maxLines = 2)
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Pill("Yes, show", primary = true) { yes() }
                Pill("Not now") { no() }
            }
        }
    }
}
