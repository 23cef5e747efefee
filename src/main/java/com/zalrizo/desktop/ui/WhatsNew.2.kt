/*
 * Shows a full-window overlay with a centred card listing a release's highlights. The card has a
 * version chip, the title, one row per feature, and two pills. The card takes keyboard focus when
 * it first appears, so its key handler can catch Escape and Enter. Those keys, a tap on the
 * backdrop, and the "Got it" pill all end in onClose. Only "Show me how" calls onShow.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.BuildConfig

// A modal "What's New" prompt listing the release's highlights, with two actions.
@Composable
fun WhatsNewPrompt(news: News, onClose: () -> Unit, onShow: () -> Unit) {
    // Escape or Enter closes the prompt when the same key that went down is released.
    val keys = remember { FocusRequester() }
    // Holds the normalized key that was last pressed here, or null. A key released without a
    // matching press inside this prompt does nothing, such as an Enter still held from whatever
    // opened it.
    var down by remember { mutableStateOf<Key?>(null) }
    // Runs once, after the first composition. Without focus, the preview key handler gets no
    // events. runCatching discards any failure from requestFocus.
    androidx.compose.runtime.LaunchedEffect(Unit) { runCatching { keys.requestFocus() } }
    Box(Modifier.fillMaxSize().background(Color(0xD907090F))   // scrim click-through dismisses
        .focusRequester(keys).focusable()
        .onPreviewKeyEvent { e ->
            val k = when (e.key) {
                Key.Escape -> Key.Escape
                Key.Enter, Key.NumPadEnter -> Key.Enter
                else -> return@onPreviewKeyEvent false
            }
            // Any event type other than KeyDown is treated as a release. Example: Escape down sets
            // down=Escape, and Enter up gives k=Enter, which does not match, so nothing closes and
            // down stays Escape. Both presses and releases of these keys are consumed.
            if (e.type == KeyEventType.KeyDown) down = k
            else if (down == k) { down = null; onClose() }
            true
        }
        .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) },
        contentAlignment = Alignment.Center) {
        // The card is a fixed 600dp wide. It is clipped before its background is drawn, so the
        // fill follows the rounded corners.
        Column(Modifier.width(600.dp).clip(RoundedCornerShape(24.dp)).background(Pal.surface)
            .border(1.dp, Pal.line2, RoundedCornerShape(24.dp))
            .pointerInput(Unit) { detectTapGestures {} }   // swallow taps inside the card
            .padding(horizontal = 38.dp, vertical = 34.dp)) {
            // The chip joins two translated strings, and trf puts the build's version name into
            // the second one.
            Label("${tr("WHAT'S NEW")}  ·  ${trf("VERSION %s", BuildConfig.VERSION_NAME)}", Type.xs.copy(color = Pal.red, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp),
                Modifier.clip(RoundedCornerShape(50)).background(Color(0x24FF2B2B)).padding(horizontal = 12.dp, vertical = 6.dp))
            Spacer(Modifier.height(18.dp))
            Label(news.title, Type.hero.copy(fontSize = 34.sp, lineHeight = 38.sp), lines = 2)
            Spacer(Modifier.height(22.dp))
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Each entry is split into icon, name and description. An empty list leaves only
                // the spacers around this column.
                news.lines.forEach { (icon, name, desc) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Pal.surface2)
                            .border(1.dp, Pal.line2, RoundedCornerShape(12.dp)), contentAlignment = Alignment.Center) {
                            Icon(icon, 20.dp)
                        }
                        Spacer(Modifier.width(16.dp))
                        Column { Label(name, Type.lg.copy(fontSize = 17.sp)); Label(desc, Type.sm.copy(color = Pal.ink3, fontWeight = FontWeight.Medium), lines = 2) }
                    }
                }
            }
            Spacer(Modifier.height(26.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Only this pill is shown as selected. It shares the same close path as the keys
                // and the backdrop.
                Pill("Got it", selected = true, onClick = onClose)
                Pill("Show me how", onClick = onShow)
            }
        }
    }
}
