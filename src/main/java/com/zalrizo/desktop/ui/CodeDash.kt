package com.zalrizo.desktop.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Transformación visual del código: el usuario escribe/pega el código SIN guion
// (ABCDEFGH, hasta 8 chars) y se muestra ABCD-EFGH. El valor real = raw().
object CodeDash : VisualTransformation {
    /**
     * Example: "ab-cd efgh9" becomes "ABCDEFGH", since the ninth character is dropped.
     */
    fun raw(typed: String) = typed.uppercase().filter { it.isLetterOrDigit() }.take(8)
    fun format(raw: String): String {
        val r = raw(raw)
        return if (r.length > 4) r.take(4) + "-" + r.drop(4) else r
    }
    // Tras el 4.º carácter el guion desplaza una posición.
    fun toShown(offset: Int) = if (offset > 4) offset + 1 else offset
    /**
     * Example: shown offset 6 in "ABCD-EF" maps to typed offset 5, then is clamped to the text
     * length.
     */
    fun toTyped(offset: Int, length: Int) = (if (offset > 4) offset - 1 else offset).coerceIn(0, length)
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val shown = format(raw)
        return TransformedText(AnnotatedString(shown), object : OffsetMapping {
            // With four or fewer characters no dash is shown, so offsets map one to one.
            override fun originalToTransformed(offset: Int) = if (raw.length > 4) toShown(offset) else offset
            override fun transformedToOriginal(offset: Int) = if (raw.length > 4) toTyped(offset, raw.length)
                else offset.coerceIn(0, raw.length)
        })
    }
}
