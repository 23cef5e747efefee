/*
 * Renders a labelled single-line input whose text is owned by the caller through value and
 * onChange. Its only local state is whether the field has focus, which drives the border. The hint
 * sits behind the field when the value is empty, and the release of Enter runs onEnter.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A labelled single-line text field with a focus highlight and Enter-key handling.
@Composable
fun Field(label: String, value: String, hint: String, modifier: Modifier = Modifier, caps: Boolean = false, big: Boolean = false, secret: Boolean = false, onEnter: () -> Unit = {}, visual: VisualTransformation? = null, onChange: (String) -> Unit) {
    // Starts false, so the border is thin until the field first gains focus; each change causes
    // recomposition and a redraw of the border.
    var focused by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Label(label, Type.sm.copy(color = Pal.ink2))
        // The Box stacks its children, so the hint Label drawn here sits beneath the text field in
        // the same padded area; big adds 2.dp of vertical padding (14 instead of 12).
        Box(
            Modifier.fillMaxWidth().background(Pal.bg, RoundedCornerShape(12.dp))
                .border(if (focused) 2.dp else 1.dp, if (focused) Pal.white else Pal.line2, RoundedCornerShape(12.dp))
                .padding(horizontal = 18.dp, vertical = if (big) 14.dp else 12.dp)
        ) {
            // The hint and the typed text share one style, so the hint lines up with where input
            // appears.
            val style = if (big) Type.xl.copy(fontSize = 24.sp, letterSpacing = 3.5.sp) else Type.lg.copy(fontWeight = FontWeight.SemiBold)
            // The hint disappears on the first typed character, and an empty hint draws nothing.
            if (value.isEmpty() && hint.isNotEmpty()) Label(hint, style.copy(color = Pal.ink4))
            // An explicit `visual` wins; otherwise input is masked only when `secret` is set.
            val transformation = visual ?: if (secret) PasswordVisualTransformation() else VisualTransformation.None
            // The caller's modifier is applied to the field itself, not to the outer Column; typed
            // text shows only once the caller passes it back as value.
            BasicTextField(
                value = value, onValueChange = onChange, singleLine = true,
                visualTransformation = transformation,
                cursorBrush = SolidColor(Pal.red),
                keyboardOptions = KeyboardOptions(capitalization = if (caps) KeyboardCapitalization.Characters else KeyboardCapitalization.None),
                textStyle = style,
                modifier = modifier.fillMaxWidth().onFocusChanged {
                    // Feeds the border choice above.
                    focused = it.isFocused
                }.onPreviewKeyEvent {
                    // Only the release of Enter (main or keypad) triggers onEnter and is consumed.
                    if ((it.key == Key.Enter || it.key == Key.NumPadEnter) && it.type == KeyEventType.KeyUp) {
                        // Returning true consumes the key-up even with the default no-op onEnter;
                        // the key-down returns false and still reaches the field.
                        onEnter(); true
                    } else false
                }
            )
        }
    }
}
