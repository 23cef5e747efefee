package com.zalrizo.desktop.data

/**
 * Multi-version logic: reads language, quality and subtitle hints from an item's
 * name prefix and its category group, and groups items sharing a loose title+year
 * into [TitleFamily] versions.
 */

const val CAM = "CAM"

/** Sort order: 4K HDR first, then 4K, then HD, low data ("LQ" hint), camrip last. */
val QUALITY_ORDER = listOf("4K HDR", "4K", "HD", "Low data", CAM)

internal val LANG_ORDER = listOf("en", "fr", "es", "la", "de", "it", "pt", "nl", "pl", "ar", "tr", "")

/** Language code → (short prefix label, display name). */
private val LANGS = mapOf(
    "en" to ("EN" to "English"), "fr" to ("FR" to "Français"), "es" to ("ES" to "Español"),
    "la" to ("LA" to "Español (Latino)"), "de" to ("DE" to "Deutsch"), "it" to ("IT" to "Italiano"),
    "pt" to ("PT" to "Português"), "nl" to ("NL" to "Nederlands"), "pl" to ("PL" to "Polski"),
    "gr" to ("GR" to "Ελληνικά"), "ru" to ("RU" to "Русский"), "tr" to ("TR" to "Türkçe"),
    "ar" to ("AR" to "العربية"), "fa" to ("IR" to "فارسی"), "hi" to ("IN" to "हिन्दी"),
    "kn" to ("KN" to "ಕನ್ನಡ"), "ta" to ("TA" to "தமிழ்"), "te" to ("TE" to "తెలుగు"),
    "ml" to ("ML" to "മലയാളം"), "zh" to ("CN" to "中文"), "bg" to ("BG" to "Български"),
    "sq" to ("AL" to "Shqip"), "sc" to ("SC" to "Nordic"), "he" to ("IL" to "עברית"),
    "ro" to ("RO" to "Română"), "hu" to ("HU" to "Magyar"), "cs" to ("CZ" to "Čeština"),
    "ex" to ("EX" to "Yugoslav"), "ku" to ("KU" to "Kurdî"), "tl" to ("PH" to "Tagalog"),
    "ja" to ("JP" to "日本語"), "ko" to ("KR" to "한국어"), "bn" to ("BN" to "বাংলা"),
    "ur" to ("PK" to "اردو"),
)
/**
 * An unknown code shows uppercased, and an empty code shows as "Original".
 */
fun langName(code: String) = LANGS[code]?.second ?: if (code.isEmpty()) "Original" else code.uppercase()

/** The audio languages a title can be asked in, "Original" first: (code, display name). */
val AUDIO_LANGS: List<Pair<String, String>> = listOf("" to "Original") + LANGS.map { (code, v) -> code to v.second }

/**
 * Extra prefixes fold into existing codes, e.g. "SE" and "DK" map to "sc" and "BR" to "pt".
 */
private val BY_PREFIX = LANGS.entries.associate { it.value.first to it.key } + mapOf(
    "SE" to "sc", "SV" to "sc", "DK" to "sc", "NO" to "sc", "FI" to "sc", "BR" to "pt", "QC" to "fr",
)

internal val GROUP_WORDS: List<Pair<String, Regex>> = listOf(
    "en" to Regex("ENGLISH|^EN\\b|^UK\\b|^US\\b"),
    "fr" to Regex("FRANCE|FRENCH|QU[EÉ]BEC|^FR\\b|^QC\\b|\\(FR\\)"),
    "la" to Regex("LATINO|^LA\\b"),
    "es" to Regex("ESPA[NÑ]A|SPAIN|SPANISH|CASTELLANO|^ES\\b"),
    "de" to Regex("GERMAN|DEUTSCH|^DE\\b|\\bJOYN\\b"),
    "it" to Regex("ITAL|^IT\\b"),
    "pt" to Regex("PT/BR|BRAZIL|BRASIL|PORTUG|^PT\\b|^BR\\b"),
    "nl" to Regex("NETHERLAND|DUTCH|NEDERLAND|^NL\\b|\\(NL\\)"),
    "pl" to Regex("POLSKA|POLISH|^PL\\b"), "gr" to Regex("GREECE|GREEK|^GR\\b"),
    "sq" to Regex("ALBAN|^AL\\b"), "hi" to Regex("HINDI|INDIA|^IN\\b"), "tr" to Regex("TURK|^TR\\b"),
    "fa" to Regex("PERSIAN|FARSI|IRAN|^IR\\b"), "he" to Regex("HEBREW|^IL\\b"),
    "ru" to Regex("RUSS|^RU\\b"), "zh" to Regex("CHIN|^CN\\b"), "bg" to Regex("BULGAR|^BG\\b"),
    "sc" to Regex("NORDIC|SVENSK|DANSK|NORSK|NORGE|SUOMI|SUOMEN|[ÍI]SLAND|VIAPLAY|^SC\\b"),
    "ro" to Regex("ROMANIA|^RO\\b"), "hu" to Regex("HUNGAR|MAGYAR|^HU\\b"), "cs" to Regex("CZECH|CESK|^CZ\\b"),
    "ex" to Regex("^EX\\b|EX-?YU"), "mt" to Regex("MALTA|^MT\\b"), "ku" to Regex("KURD|SORANI|BADINI|^KU\\b"),
    "tl" to Regex("TAGALOG|PHILIPPIN|^PH\\b"), "ja" to Regex("JAPAN|^JP\\b"), "ko" to Regex("KOREA|^KR\\b"),
    "bn" to Regex("BENGAL|BANGLA|^BN\\b"), "ur" to Regex("PAKISTAN|URDU|^PK\\b"),
    "ar" to Regex("ARAB|[\\u0600-\\u06FF]|^AR\\b"),
)

/**
 * Requires 1–4 dash-joined codes of up to six chars, then a dash, en dash or pipe run with space
 * on at least one side, so "FR-4K | Title" yields "FR-4K" but a bare hyphenated word does not.
 */
private val PREFIX = Regex("^\\s*([A-Z0-9+]{1,6}(?:-[A-Z0-9+]{1,6}){0,3})(?:\\s*[-–|]+\\s+|\\s+[-–|]+\\s*)")
internal val SUB_GROUP = Regex("(?<!MULTI[- ])\\bSUBS?\\b|ALT YAZI|SUB/DUB")
private val CAM_NAME = Regex("\\bCAM\\b|\\bTS\\b|HDCAM")
private val UHD = Regex("\\b(4K|UHD|2160P?|3840P?)\\b")
private val HDR = Regex("\\bHDR\\b|DOLBY VISION|\\bDV\\b")
private val LQ = Regex("\\bLQ\\b")
internal val GROUP_CODE = Regex("^\\s*[A-Z0-9/+]{2,6}\\s*[-|:]\\s*")
internal val RAISED = Regex("[\\u02B0-\\u02FF\\u1D00-\\u1DBF\\u2070-\\u209F]+")
private val WORDS = Regex("[\\W_]+")

/** Tag words that never count as part of a title. */
private val NOT_TITLE = setOf(
    "lq", "hq", "cam", "hdcam", "ts", "4k", "uhd", "hdr", "fhd", "hd", "sd", "multi", "sub", "subs",
    "vostfr", "vf", "dv", "dolby", "vision", "2160p", "1080p", "720p", "3840p",
)
private val A_YEAR = Regex("^(19|20)\\d\\d$")

fun groupLangOf(group: String): String = GroupFacts(group).lang

fun versionOf(item: BItem, group: String): Version = versionOf(item, GroupFacts(group))

internal fun versionOf(item: BItem, g: GroupFacts): Version {
    val name = plainName(item.name).uppercase()
    // Channel prefix such as "FR-4K | …", split into its dash-separated codes.
    val tokens = PREFIX.find(name)?.groupValues?.get(1)?.split('-') ?: emptyList()
    // The first prefix token that maps to a language wins; otherwise the group's language applies,
    // which may be empty.
    var lang = tokens.firstNotNullOfOrNull { BY_PREFIX[it] } ?: g.lang
    // Checked after the general lookup so these codes win over any earlier token; each is its own
    // map key, so BY_PREFIX already returns the same codes and this only changes order of
    // precedence.
    if ("KN" in tokens) lang = "kn" else if ("TA" in tokens) lang = "ta" else if ("TE" in tokens) lang = "te"
    val subtitled = tokens.any { it == "SUBS" || it == "SUB" } || g.subtitled
    val quality = when {
        // Camrip is checked first, so a "4K CAM" name still sorts last.
        CAM_NAME.containsMatchIn(name) -> CAM
        // A 4K hint in either the name or the group lifts quality; "LQ" only matters when neither
        // has one.
        !UHD.containsMatchIn(name) && !UHD.containsMatchIn(g.upper) -> if (LQ.containsMatchIn(name)) "Low data" else "HD"
        !HDR.containsMatchIn(name) && !HDR.containsMatchIn(g.upper) -> "4K"
        else -> "4K HDR"
    }
    return Version(item, lang, quality, subtitled, g.source)
}

/** Loose title key: lowercase words of the plain title, without tag words and years. */
private fun titleKey(item: BItem): String =
    WORDS.split(plainName(item.title).lowercase())
        .filter { it.isNotEmpty() && it !in NOT_TITLE && !A_YEAR.matches(it) }
        .joinToString(" ")

/** Group items that are the SAME loose title+year (≥2) into versions via [versionOf]. */
fun familiesOf(items: List<BItem>, groupName: (String) -> String, series: Boolean): Map<Int, TitleFamily> {
    val byKey = HashMap<String, MutableList<BItem>>()
    for (b in items) {
        // ifEmpty with continue skips items whose title is only tag words or years, such as "4K
        // 2021".
        val k = titleKey(b).ifEmpty { continue }        // skip items with no usable title
        if (!series && b.year <= 0) continue           // movies: year is mandatory
        // Key is "title|year", or "title|" with no year, so "dune|2021" and "dune|" stay apart
        // until merged below.
        byKey.getOrPut(k + "|" + if (b.year > 0) b.year.toString() else "") { ArrayList(2) }.add(b)
    }
    // Series: let a year-less copy join its unique year-bearing sibling.
    if (series) {
        // Snapshot of keys taken before removal, so the map is not changed while iterated.
        val noYear = byKey.keys.filter { it.endsWith("|") }
        for (k in noYear) {
            val title = k.dropLast(1)
            val siblings = byKey.keys.filter { it.startsWith("$title|") && !it.endsWith("|") }
            // With zero or several dated siblings the year-less copy stays apart, because it
            // cannot be tied to one year.
            if (siblings.size == 1) byKey.remove(k)?.let { byKey[siblings[0]]!!.addAll(it) }
        }
    }
    val out = HashMap<Int, TitleFamily>()
    val facts = HashMap<String, GroupFacts>()   // per-group context parsed once
    for (list in byKey.values) {
        // One-item groups are not families; their items get no entry in the result.
        if (list.size < 2) continue
        var vs = list.map {
            // Keyed by category, so each group name is parsed once per call even across families.
            val g = facts.getOrPut(it.cat) { GroupFacts(groupName(it.cat)) }
            versionOf(it, g)
        }
        // When an English version exists, versions without a language are marked as English.
        if (vs.any { it.lang == "en" }) vs = vs.map {
            if (it.lang.isEmpty()) it.copy(lang = "en", derivedLang = true) else it
        }
        val fam = TitleFamily(vs)
        // Every member id maps to the same shared family object.
        for (it in list) out[it.id] = fam
    }
    return out
}
