package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.data.normForSearch
import java.text.Normalizer

private const val DAY = 86_400L
// Groups whose names start with one of these prefixes are kept out of the top row.
private val NOT_FOR_TOP = Regex("^\\s*(IN|PK|BN|SO)\\s*-", RegexOption.IGNORE_CASE)

/** Drop items whose normalized title was already seen, so the same title isn't shown twice. */
fun List<BItem>.oncePerTitle(): List<BItem> {
    val seen = HashSet<String>()
    // A title is kept only the first time add returns true, so list order decides which duplicate
    // survives.
    return filter { seen.add(normForSearch(it.title)) }
}

/** Newest non-adult items that have artwork, one per title. */
fun BrowseData.withArt(n: Int): List<BItem> {
    val adult = adultCats()
    val arted = newest.filter { it.image.isNotBlank() && it.cat !in adult }
    return arted.oncePerTitle().take(n)
}

/** Group IDs that are adult-themed. */
fun BrowseData.adultCats(): Set<String> =
    groups.filter { isAdult(it.name) }.map { it.id }.toSet()

/** Top 10 films of the month: the curated TOP MOVIES list when it has at least 10 entries,
 *  otherwise topped up with rated films added in the last 30 days (best first) and then
 *  the rest of those recent films. */
fun topThisMonth(m: BrowseData): List<BItem> {
    val curated = groupFilms(m, Regex("TOP MOVIES", RegexOption.IGNORE_CASE))
    // With 10 or more curated films, the adult and prefix filters below are never applied.
    if (curated.size >= 10) return curated.take(10)
    val adult = m.adultCats()
    val foreign = m.groups.filter { NOT_FOR_TOP.containsMatchIn(it.name) }.map { it.id }.toSet()
    val skip = adult + foreign
    // Times are in epoch seconds, so this is now minus 2,592,000 seconds (30 × 86,400).
    val since = System.currentTimeMillis() / 1000 - 30 * DAY
    val recent = m.allNewest
        .filter { it.image.isNotBlank() && it.added >= since && it.cat !in skip }
    val rated = recent.filter { it.rating > 0f }.sortedByDescending { it.rating }
    // Curated films come first, then rated, then the rest. distinctBy keeps the earliest copy of
    // each id, so curated and rated entries win over their plain recent duplicates.
    val picked = (curated + rated + recent)
        .distinctBy { it.id }
    return picked.oncePerTitle().take(10)
}

/** Films with artwork from groups matching [match], newest first, one per title. */
fun groupFilms(m: BrowseData, match: Regex, n: Int = Int.MAX_VALUE): List<BItem> {
    // NFKC folds compatibility forms, such as full-width letters, so the regex can match them.
    val cats = m.groups.filter { match.containsMatchIn(Normalizer.normalize(it.name, Normalizer.Form.NFKC)) }.map { it.id }.toSet()
    // An item can sit in several matching groups, hence distinctBy on id.
    return cats.flatMap { m.byCat[it] ?: emptyList() }
        .filter { it.image.isNotBlank() }.distinctBy { it.id }
        .sortedByDescending { it.added }
        .oncePerTitle().take(n)
}

/** All rows for the home screen. */
internal fun homeData(m: BrowseData?, s: BrowseData?): HomeData {
    val top = m?.let { topThisMonth(it) } ?: emptyList()
    val newFilms = m?.withArt(30) ?: emptyList()
    val studios = m?.let { data ->
        PROVIDERS.map { (name, re, colors) -> Triple(name, colors, groupFilms(data, re)) }
            .filter { it.third.size >= 6 }
    } ?: emptyList()
    // Studio rows only show titles that aren't already in the top picks or new films.
    val shown = (top + newFilms).map { normForSearch(it.title) }.toSet()
    // Only the first three studios get rows, but HomeData still receives the full studios list.
    val studioRows = studios.take(3).map { (n, c, items) ->
        Triple(n, c, items.asSequence().filter { normForSearch(it.title) !in shown }.take(30).toList())
    }
    // The full list is kept alongside the 30-item row.
    val uhdAll = m?.let { groupFilms(it, Regex("4K|UHD|2160", RegexOption.IGNORE_CASE)) } ?: emptyList()
    return HomeData(
        top,
        studios,
        studioRows,
        newFilms,
        s?.withArt(30) ?: emptyList(),
        uhdAll.take(30),
        uhdAll,
    )
}
