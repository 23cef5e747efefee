package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Context
import java.util.Locale

/**
 * The app language: its code ("" = the system's, when it is one of [LANGUAGES]), locale, direction
 * and string table. A table is read from the assets as `lang/<code>.tsv` (UTF-8, one
 * "English text<TAB>translation" a line); a language without one shows the English text.
 */
object L {
    var lang: String = "en"; private set
    var locale: Locale = Locale.ENGLISH; private set
    val rtl: Boolean get() = lang == "ar"
    private var table: Map<String, String> = emptyMap()

    fun of(s: String): String = table[s] ?: s

    fun apply(ctx: Context, code: String) {
        val sys = Locale.getDefault().language
        lang = code.ifEmpty { if (LANGUAGES.any { it.first == sys }) sys else "en" }
        locale = Locale.forLanguageTag(lang)
        table = runCatching {
            ctx.assets.open("lang/$lang.tsv").bufferedReader().useLines { lines ->
                lines.map { it.split('\t', limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
            }
        }.getOrDefault(emptyMap())
    }
}
