package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.normForSearch
import java.time.Year

private const val ALL = ""
private const val PIN = "*pin"
private const val MINE = "*mine"
private const val RESUME = "*resume"
private const val ADULT = "*adult"

private val BRACKETS = Regex("\\([^)]*\\)|\\[[^\\]]*\\]")

private val ARABIC_WORDS = Regex("[\u0600-\u06ff]+")

private val OTHER_LANGUAGE = Regex(
    "^\\s*(GERMANY|DEUTSCH|NORDIC|ESPA[\u00d1N]A|LATINO|CASTELLANO|FRANCE|FRAN[C\u00c7]AIS|TURKISH|T[U\u00dc]RK|TURKEY|HEBREW|NETHERLANDS|DUTCH|ITALY|ITALIA|HINDI|INDIA|BELGIUM|SVENSKA?|NORSK|DANSK|SUOMI|SUOMEN|[I\u00cd]SLANDS|PHILIPPINES|PERSIAN|SOMALIA|KURDISH|GREECE|PORTUGAL|BRASIL|BRAZIL|POLSKA|POLAND|ARABIC|ALBANIA|RUSSIA)\\b|^\\s*[\u0600-\u06ff]",
    RegexOption.IGNORE_CASE,
)

fun niceGroup(raw: String): String = try {
    val (streamPart, quality) = qualitySplit(raw)
    var main = streamPart.trim()
    // Peel a stacked "EN -", "EN | ", "Gr:" code prefix — keep the name, note the code.
    val lang = Regex("^\\s*([A-Z]{2,3}(?:/[A-Z]{2})?)\\s*[-|:]\\s*(.+)$").find(main)?.let {
        main = it.groupValues[2].trim()
        it.groupValues[1]
    }
    main = main.trimEnd('|', '-', ':').trim()
    // A label that is ~all-caps shouts ("HINDI MOVIES OV 2025") — title-case it.
    val letters = main.filter { it.isLetter() }
    // Title-case only when at least 70% of the letters are uppercase, e.g. 7 of 10 letters
    // qualifies and 6 of 10 does not.
    if (letters.isNotEmpty() && letters.count { it.isUpperCase() } >= letters.length * 0.7) {
        main = main.lowercase()
            .split(' ')
            .joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
            // Keep genuine acronyms/tech tags shouty after casing ("4k" → "4K").
            .replace(Regex("\\b(4k|8k|hd|uhd|fhd|tv|uk|us|usa)\\b", RegexOption.IGNORE_CASE)) { it.value.uppercase() }
    }
    val parts = listOfNotNull(main, quality.ifEmpty { null })
    // "EN - Movies" with no quality comes out as "Movies · EN".
    parts.joinToString(" ") + (lang?.let { " · $it" } ?: "")
} catch (error: Throwable) {
    throw rethrow(error)
}

private fun built(d: BrowseData, series: Boolean): BrowseBuilt {
    val adult = adultCats(d)
    val newest = withArt(d, 40)
    val known = knownTitles(d, 40)
    // Top 10 (series) = rating-gated 7+ western/latin.
    val top = when {
        series -> known.filter { it.rating in 7.0f..10f && isLatin(it) }.take(10)
            .ifEmpty { known.take(10) }.ifEmpty { newest.take(10) }
        else -> topThisMonth(d)
    }
    // Up to 14 candidates (4 + 6 + 4) are reduced to distinct titles, then capped at 7 slides.
    val slidesPool = (top.take(4) + known.filter { isLatin(it) }.take(6) + newest.filter { isLatin(it) }.take(4))
        .distinctBy { normForSearch(it.title) }.take(7)
        .map { Slide(it, series) }
    val providers = PROVIDERS.mapNotNull { p ->
        val items = groupFilms(d, p.re)
        // Providers with fewer than 6 films get no tile.
        if (items.size < 6) null else Tile("p:${p.name}", p.name, p.colors, count = items.size, logo = p.logo)
    }
    val provRe = PROVIDERS.map { it.re }
    // The dedup runs after take(14) on the tidied names, so two raw groups that tidy to the same
    // label leave fewer than 14 tiles.
    val cats = d.groups
        .filter { g -> g.id !in adult && provRe.none { it.containsMatchIn(g.name) } && g.count >= 12 }
        .sortedWith(compareBy({ -it.count }, { it.name.lowercase() }))
        .take(14)
        .map { g ->
            Tile(g.id, niceGroup(g.name), artUrls = (d.byCat[g.id] ?: emptyList()).filter { it.image.isNotBlank() }.take(4).map { it.image }, count = g.count)
        }
        .distinctBy { normForSearch(it.name) }
    // Titles already shown up-page; the trend/award/rated rows skip them.
    val shown = HashSet<String>().apply { top.forEach { add(normForSearch(it.title)) } }
    // Keeps only titles no earlier row used and records them, so a title never repeats across rows.
    fun List<BItem>.fresh(need: Int): List<BItem> =
        asSequence().filter { val k = normForSearch(it.title); if (k in shown) false else { shown.add(k); true } }.take(need).toList()
    // Order matters: trend claims titles first, then award, then rated, so a later row loses
    // titles an earlier one took.
    val trend = trending(d, shown).fresh(30)
    val award = awardWinners(d, series).fresh(30)
    val rated = topRated(d, series).fresh(30)
    // Added only after the rated row, so those three rows may repeat newest titles.
    newest.forEach { shown.add(normForSearch(it.title)) }   // the themed rows below also skip the newest row's titles
    val groups = themedRows(d, series, shown)
    val curYear = Year.now().value
    val years = d.allNewest.asSequence()
        .map { it.year ?: it.title.year }
        .filter { it in 1990..(curYear + 1) }   // drop bogus/garbage years
        .distinct().sortedDescending().toList()
    return BrowseBuilt(slidesPool, providers, cats, top, trend, award, rated, newest, groups, years)
}
