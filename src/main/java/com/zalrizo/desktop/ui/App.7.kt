package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val NoticeAmber = Color(0xFFFFB547)

/**
 * Contenedor a pantalla completa que toma el foco al abrirse y ejecuta
 * [onEsc] al soltar ESC. El evento de ESC se consume aquí antes de llegar
 * a [content].
 */
@Composable
fun EscBox(onEsc: () -> Unit, content: @Composable () -> Unit) {
    val focus = remember { FocusRequester() }
    var escDown by remember { mutableStateOf(false) }
    // requestFocus throws if the requester is not attached yet. runCatching turns that into a
    // no-op, but the box then stays unfocused and ESC does nothing until it gains focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Pal.bg)
            .focusRequester(focus).focusable()
            .onPreviewKeyEvent { e ->
                if (e.key != Key.Escape) return@onPreviewKeyEvent false
                // ESC acts only on release, and only after a press seen while this box had focus.
                // A release left over from an ESC pressed on the previous screen finds escDown
                // false and is ignored, so one key press cannot close two screens in a row.
                if (e.type == KeyEventType.KeyDown) escDown = true
                else if (escDown) { escDown = false; onEsc() } // al SOLTAR la tecla
                // Both press and release return true, so no ESC event ever reaches content.
                true // ESC queda consumido aquí
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Un aviso con un único botón **OK** centrado; cerrarlo con ESC ejecuta el
 * mismo [onOk].
 */
@Composable
fun NoticePrompt(text: String, onOk: () -> Unit) {
    EscBox(onOk) { Column(Modifier.fillMaxSize().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        // Text longer than seven lines is cut with an ellipsis.
        Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 22.sp, maxLines = 7, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        Spacer(Modifier.height(24.dp))
        Btn("OK") { onOk() }
    } }
}

/**
 * Aviso de una o dos opciones con el **mismo lenguaje visual** que
 * [NoticePrompt]. Con un botón muestra sólo [ok]; con [other] muestra
 * ambos. ESC ejecuta [onOther] si hay [other] y, si no, [onOk].
 */
@Composable
fun DeviceNote(text: String, ok: String? = "OK", other: String? = null, onOk: () -> Unit, onOther: (() -> Unit)? = {}) =
    EscBox(if (other != null) onOther!! else onOk) { Column(Modifier.fillMaxSize().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            Text(text, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center, lineHeight = 22.sp, maxLines = 7, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            Spacer(Modifier.height(24.dp))
            // The left button runs onOther, or onOk when onOther is null. The ok button sits on
            // the right and shows "OK" when ok is null.
            if (other != null) Row { Btn(onTap = onOther ?: onOk) { Text(other, color = Color.White, fontWeight = FontWeight.Medium) } ; Spacer(Modifier.width(14.dp)); Btn(onTap = onOk) { Text(ok ?: "OK", color = Color.White, fontWeight = FontWeight.Medium) } }
            else Btn(onTap = onOk) { Text(ok ?: "OK", color = Color.White, fontWeight = FontWeight.Medium) }
    } }
