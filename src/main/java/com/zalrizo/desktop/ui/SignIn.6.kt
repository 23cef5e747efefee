package com.zalrizo.desktop.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Shows an app code with a dash after its first four characters.
private object CodeDash : VisualTransformation {
    /**
     * Text longer than four characters gains exactly one inserted dash, so only offsets past 4
     * shift by one.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val clean = text.text
        // For example, "ABCDEFG" shows as "ABCD-EFG", while four or fewer characters show
        // unchanged.
        val shown = if (clean.length <= 4) clean else "${clean.take(4)}-${clean.drop(4)}"
        val mapping = object : OffsetMapping {
            // Original offset 5 maps to 6, and offset 4 stays before the dash.
            override fun originalToTransformed(offset: Int): Int =
                if (clean.length <= 4 || offset <= 4) offset else offset + 1

            // Transformed offset 5, just after the dash, maps back to 4.
            override fun transformedToOriginal(offset: Int): Int =
                if (clean.length <= 4 || offset <= 4) offset else offset - 1
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}
