package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Search field in a rounded pill on the surface colour, with a clear button once text is entered.
@Composable
fun SearchBox(
    value: String, hint: String,
    focus: FocusRequester? = null,
    onFocus: ((Boolean) -> Unit)? = null,
    onChange: (String) -> Unit,
) {
    // Fifty percent corners make a full pill at any height.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .fillMaxWidth()
            .background(Pal.surface, shape)
            .border(1.dp, Pal.line2, shape)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("search", size = 16.dp, tint = Pal.ink3)
        Spacer(Modifier.width(10.dp))
        // Weight takes the leftover width, keeping the clear button at the right edge.
        Box(Modifier.weight(1f)) {
            // BasicTextField has no placeholder, so the hint is drawn first in the same Box and
            // the field sits over it; it shows only while value is empty.
            if (value.isEmpty()) Label(hint, Type.md.copy(color = Pal.ink4, fontWeight = FontWeight.SemiBold))
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = Type.md,
                cursorBrush = SolidColor(Pal.red),
                modifier = Modifier.fillMaxWidth()
                    .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                    .then(if (onFocus != null) Modifier.onFocusChanged { onFocus(it.isFocused) }
                          else Modifier),
            )
        }
        if (value.isNotEmpty()) {
            // Clearing goes through onChange, so the caller's state empties, which hides this
            // button and brings back the hint.
            Pressable(onClick = { onChange("") }) {
                Icon("x", size = 16.dp, tint = Pal.ink3)
            }
        }
    }
}
