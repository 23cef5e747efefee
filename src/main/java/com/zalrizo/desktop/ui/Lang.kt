package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection

/** Looks up the translation of [s] for the current language. */
fun tr(s: String): String = L.of(s)

/**
 * Translate then substitute positional `%s` / `%d` arguments; if formatting the
 * translation fails, the untranslated pattern is formatted instead.
 */
fun trf(pattern: String, vararg args: Any?): String =
    try {
        // Format with the app language's locale so numbers and other locale-sensitive arguments
        // follow the chosen language.
        String.format(L.locale, tr(pattern), *args)
    } catch (_: Throwable) {
        // A translation whose placeholders don't match the arguments would throw here; the
        // untranslated pattern is formatted instead, and that call can still throw.
        pattern.format(*args)
    }

/** Supported app languages: language code to its own name. */
val LANGUAGES: List<Pair<String, String>> =
    listOf(
        "" to "Automatic",
        "en" to "English",
        "fr" to "Fran\u00e7ais",
        "es" to "Espa\u00f1ol",
        "de" to "Deutsch",
        "it" to "Italiano",
        "nl" to "Nederlands",
        "pl" to "Polski",
        "pt" to "Portugu\u00eas",
        "ro" to "Rom\u00e2n\u0103",
        "tr" to "T\u00fcrk\u00e7e",
        "ar" to "\u0627\u0644\u0639\u0631\u0628\u064a\u0629",
    )

/**
 * In an RTL UI, and when the style has no explicit text direction, returns a copy
 * that paints right-to-left: forced RTL if [text] contains any Arabic code point,
 * otherwise ContentOrRtl. Start/unspecified alignment becomes Right and End
 * becomes Left. Otherwise the style is returned unchanged.
 */
fun TextStyle.withDirectionOf(text: String): TextStyle =
    if (
        L.rtl &&
        textDirection == TextDirection.Unspecified
    ) {
        // Only the basic Arabic block is checked, so Arabic presentation forms and other RTL
        // scripts fall through to ContentOrRtl.
        val containsArabic = text.any { it.code in 0x0600..0x06FF }
        copy(
            textDirection = if (containsArabic) TextDirection.Rtl else TextDirection.ContentOrRtl,
            textAlign =
                when (textAlign) {
                    // Unspecified counts as start, so in RTL plain text is pinned to the right
                    // edge as a fixed screen side.
                    TextAlign.Unspecified,
                    TextAlign.Start,
                    -> TextAlign.Right
                    // End is the screen-left edge in RTL; Center, Justify, Left and Right pass
                    // through untouched.
                    TextAlign.End -> TextAlign.Left
                    else -> textAlign
                },
        )
    } else {
        // An explicit text direction or an LTR UI leaves the style untouched, including its
        // alignment.
        this
    }

/**
 * Wrap a short fragment that must read left-to-right even when the UI is RTL
 * (e.g. "S01E03") in Unicode left-to-right isolate marks. A no-op in an LTR UI.
 */
fun ltrPiece(s: String): String =
    if (L.rtl) "\u2066$s\u2069" else s

/** Provides the layout direction of the current app language to [content]. */
@Composable
fun LangDirection(content: @Composable () -> Unit) {
    // The direction is read once per composition; changing the language needs recomposition to
    // flip it.
    CompositionLocalProvider(
        LocalLayoutDirection provides if (L.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        content = content,
    )
}

/** Lays out [content] left-to-right regardless of the app language. */
@Composable
fun KeepLtr(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr, content = content)
}

/**
 * Focus directions towards the layout start/end: in an RTL UI a move toward the
 * start is a screen-right move, and vice versa.
 */
val toStart: FocusDirection get() = if (L.rtl) FocusDirection.Right else FocusDirection.Left
/**
 * Screen-left is the layout end in RTL, so these two always point opposite ways.
 */
val toEnd: FocusDirection get() = if (L.rtl) FocusDirection.Left else FocusDirection.Right

/** Same, for raw key events: "towards the layout start" may be the screen-right
 *  arrow, so a Right-key edge check must compare against this. */
val startKey: Key get() = if (L.rtl) Key.DirectionRight else Key.DirectionLeft
/**
 * Key codes are physical, so the mapping mirrors toStart/toEnd.
 */
val endKey: Key get() = if (L.rtl) Key.DirectionLeft else Key.DirectionRight

/** Mirrors horizontally when [on] is set and the UI is RTL, e.g. for directional glyphs. */
fun Modifier.mirroredInRtl(on: Boolean): Modifier =
    if (on && L.rtl) then(Modifier.graphicsLayer { scaleX = -1f }) else this
