package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.Context
import java.util.Locale

/**
 * The app language: its code ("" = the system's, when it is one of [LANGUAGES]), locale, direction
 * and string table. A table is read from the assets as `lang/<code>.tsv` (UTF-8, one
 * "English text<TAB>translation" a line); a language without one shows the English text. [lang] and the
 * table are state, so a new choice redraws every text on screen.
 */
object L {
    var lang: String by mutableStateOf("en"); private set
    var locale: Locale = Locale.ENGLISH; private set
    /**
     * Only Arabic lays out right to left.
     */
    val rtl: Boolean get() = lang == "ar"
    private var table: Map<String, String> by mutableStateOf(emptyMap())

    fun of(s: String): String = table[s] ?: s

    fun apply(ctx: Context, code: String) {
        val sys = Locale.getDefault().language
        // An empty code means the system language when it is listed, else English.
        lang = code.ifEmpty { if (LANGUAGES.any { it.first == sys }) sys else "en" }
        locale = Locale.forLanguageTag(lang)
        // A missing or unreadable table leaves it empty, so every text shows in English.
        table = runCatching {
            ctx.assets.open("lang/$lang.tsv").bufferedReader().useLines { lines ->
                lines.map { it.split('\t', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
            }
        }.getOrDefault(emptyMap())
    }
}
