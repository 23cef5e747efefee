package com.zalrizo.desktop.data

// Market/language ordering of groups. Each group is classified to a {block, language} from its plain
// name. Picked languages rank by pick order, other groups follow by block, and English or
// language-unknown UHD groups come first. Ties keep their original order.
object VodOrder {
    // European market languages.
    val EUROPE = setOf("fr", "es", "pt", "de", "it", "nl", "pl", "gr", "sq",
        "sc", "ru", "bg", "hu", "ro", "cs", "ex", "mt")
    // Name-based detectors for group languages (order matters: first match wins).
    private val ELSEWHERE = listOf(
        "so" to Regex("SOMALI|^SO\\b"),
        "af" to Regex("AFRICA|^AF\\b"),
        "as" to Regex("^ASIA\\b"),
        "me" to Regex("OSN\\+|\\bMENA\\b|SHAHID"))
    private val UHD = Regex("\\b(4K|8K|UHD|2160P?|3840P?)\\b")
    private val UK = Regex("^\\s*UK\\b|\\bBRITISH\\b")

    // Market pick -> the ordering languages it favours.
    private val PICK_LANGS = mapOf(
        "US" to listOf("en"), "UK" to listOf("en"), "CA" to listOf("en"), "IE" to listOf("en"),
        "AU" to listOf("en"), "NZ" to listOf("en"), "ES" to listOf("es"), "LA" to listOf("la", "es"),
        "MX" to listOf("la", "es"), "FR" to listOf("fr"), "DE" to listOf("de"), "AT" to listOf("de"),
        "CH" to listOf("de"), "IT" to listOf("it"), "PT" to listOf("pt"), "BR" to listOf("pt"),
        "NL" to listOf("nl"), "BE" to listOf("nl"), "PL" to listOf("pl"), "GR" to listOf("gr"),
        "CY" to listOf("gr"), "AL" to listOf("sq"), "SE" to listOf("sc"), "DK" to listOf("sc"),
        "NO" to listOf("sc"), "FI" to listOf("sc"), "IS" to listOf("sc"), "RU" to listOf("ru"),
        "BG" to listOf("bg"), "AR" to listOf("ar", "me"), "IN" to listOf("hi", "ta", "te", "kn", "ml"),
        "ASIA" to listOf("hi", "ta", "te", "kn", "ml"), "TR" to listOf("tr"), "IR" to listOf("fa"),
        "IL" to listOf("he"), "JP" to listOf("ja"), "KR" to listOf("ko"), "PH" to listOf("tl"),
        "KU" to listOf("ku"), "HU" to listOf("hu"), "RO" to listOf("ro"), "CZ" to listOf("cs"),
        "MA" to listOf("mt"), "EXYU" to listOf("ex"), "SR" to listOf("ex"), "BH" to listOf("ex"),
        "MK" to listOf("ex"), "SI" to listOf("ex"), "CG" to listOf("ex"))

    /** Language of a group: the first ELSEWHERE detector matching its plain name, else groupLangOf. */
    fun groupLang(name: String): String {
        val s = plainName(name).uppercase().trim()
        // Detectors run in list order, so a name matching both SOMALI and AFRICA is "so".
        for ((lang, re) in ELSEWHERE) if (re.containsMatchIn(s)) return lang
        return groupLangOf(name)
    }

    /** 0 = English/unknown-language UHD, 1 = regular English/unknown, 2 = UK English, 3 = Europe,
     *  4 = everything else. */
    fun block(name: String, lang: String = groupLang(name)): Int {
        val s = plainName(name).uppercase()
        // UHD goes to block 0 only for English or unknown language, so a French 4K group stays in
        // block 3.
        if ((lang == "en" || lang.isEmpty()) && UHD.containsMatchIn(s)) return 0
        return when {
            lang == "en" && UK.containsMatchIn(s) -> 2
            // A language outside EUROPE, such as a detected "me" or "af", lands in block 4.
            lang != "en" && lang.isNotEmpty() -> if (lang in EUROPE) 3 else 4
            else -> 1
        }
    }

    /** Flat language order for the user's picks — the index is the rank within the picked tier (lower
     *  first). Unknown markets are skipped. */
    fun langsOf(picks: List<String>): List<String> = picks.flatMap { PICK_LANGS[it] ?: emptyList() }.distinct()

    /** Stable order of groups: block 0 first, then picked languages by pick order, then the rest by block;
     *  ties keep their original order. */
    fun <T> groups(groups: List<T>, langs: List<String>, name: (T) -> String): List<T> {
        fun key(i: Int, g: T): Triple<Int, Int, T> {
            val n = name(g)
            val l = groupLang(n)
            val b = block(n, l)
            // An unknown language ranks as English, so picking US lifts unknown-language groups
            // too.
            val at = langs.indexOf(l.ifEmpty { "en" })   // rank by the pick list the screen hands in
            // Key ranges: 0 for block 0, 1 to langs.size for picked languages, then langs.size+2
            // upward by block. With two picks, an unpicked Europe group gets 1+2+3 = 6.
            val k = if (b == 0) 0
                    else if (at >= 0) 1 + at
                    else 1 + langs.size + b   // unpicked groups ordered by block
            return Triple(k, i, g)
        }
        // Sorting by the computed key, then by original index, keeps ties in input order, since
        // the key ignores the group itself.
        return groups.mapIndexed(::key).sortedWith(compareBy({ it.first }, { it.second })).map { it.third }
    }

    /** Best (lowest) rank a title gets from its group languages: an index into the user's rank langs,
     *  langs.size for the English fallback, langs.size+1 for an unranked language. */
    fun rank(titleLangs: Collection<String>, langs: List<String>): Int {
        var best = titleLangs.fold(Int.MAX_VALUE) { m, l ->
            val i = langs.indexOf(l.ifEmpty { "en" })
            // Only a strictly lower index replaces the running best; languages not in langs give
            // -1 and are ignored.
            if (i in 0 until m) i else m
        }
        // No title language was ranked. With three ranked languages, an English title gets 3 and
        // any other gets 4. An empty titleLangs also gets 4.
        if (best == Int.MAX_VALUE) best = if (english(titleLangs)) langs.size else langs.size + 1
        return best
    }

    /** True when any of the title's languages is English or unknown. */
    fun english(titleLangs: Collection<String>) = titleLangs.any { it == "en" || it.isEmpty() }

    /** True when the title is English or has a language in the ranked list. */
    fun forNewRows(titleLangs: Collection<String>, langs: List<String>): Boolean =
        english(titleLangs) || titleLangs.any { it in langs }
}
