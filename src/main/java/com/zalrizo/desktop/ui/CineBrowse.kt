package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.normForSearch

private val BRACKETS = Regex("""\([^)]*\)|\[[^\]]*\]""")
private val ARABIC_WORDS = Regex("[؀-ۿ]+")

fun searchTitles(d: BrowseData, q: String): List<BItem> {
    val n = normForSearch(q)
    if (n.isEmpty()) return emptyList()
    val words = n.split(' ').filter { it.isNotEmpty() }
    val foreign = d.groups
        .filter { gp -> FOREIGN.containsMatchIn(gp.name) || OTHER_LANGUAGE.containsMatchIn(gp.name) }
        .map { it.id }.toHashSet()
    val hits = ArrayList<Pair<BItem, Int>>()
    for (b in d.items) {
        val t = normForSearch(b.title)
        if (!words.all { t.contains(it) }) continue
        val tw = t.split(' ')
        val tier = when {
            t == n -> 0
            t.startsWith(n) -> 1
            // Tier 2 means every query word begins some word of the title.
            words.all { w -> tw.any { it.startsWith(w) } } -> 2
            else -> 3
        }
        // Tier is multiplied by 4 because the image and foreign penalties add at most 3, so a
        // better tier always wins; e.g. tier 1 with no image and foreign gives 7, which still
        // sorts before a clean tier 2 at 8.
        val rank = tier * 4 +
            (if (b.image.isBlank()) 2 else 0) +
            (if (b.cat in foreign || FOREIGN.containsMatchIn(b.name)) 1 else 0)
        hits.add(b to rank)
    }
    // Within the same rank, titles with more votes come first.
    return hits.sortedWith(compareBy({ it.second }, { -it.first.votes }))
        .map { it.first }
        // Titles that differ only in bracketed parts or Arabic words count as one.
        .distinctBy { b ->
            val stripped = normForSearch(
                b.title.replace(BRACKETS, " ").replace(ARABIC_WORDS, " "),
            )
            // Falls back to the full title so that titles made only of bracketed parts or Arabic
            // words do not all share one empty key.
            stripped.ifEmpty { normForSearch(b.title) }
        }
        .take(1500)
}

private fun filtered(
    d: BrowseData,
    f: Filters,
    series: Boolean,
    session: Session,
    pin: List<BItem>?,
    /** When searching, the ranked hit list; it is narrowed to the category's items unless no category is chosen. */
    found: List<BItem>? = null,
): List<BItem> {
    val all = when {
        f.cat == "*pin" -> pin ?: emptyList()
        f.cat == "*mine" -> (if (series) session.myShows else session.myMovies)
            .mapNotNull { d.byId[it.toInt()] }
        f.cat == "*resume" -> session.progress.filter { it.kind == if (series) "episode" else "movie" }
            .mapNotNull { p -> d.byId[if (series) p.showId else p.id.toIntOrNull() ?: 0] }
            .distinctBy { it.id }
        f.cat == "*adult" -> d.adult
        f.cat.startsWith("p:") -> providerNamed(f.cat.removePrefix("p:"))?.let { groupFilms(d, it.re) } ?: emptyList()
        f.cat.isNotEmpty() -> d.byCat[f.cat] ?: emptyList()
        else -> d.allNewest
    }
    // If a search ran, only titles whose name matched (in search order) survive.
    var xs = when {
        found == null -> all
        f.cat == "" -> found // all-view searches the global list as-is
        else -> found.filter { it.id in all.map { b -> b.id }.toHashSet() }
    }
    if (f.year > 0) xs = xs.filter { it.year == f.year }
    // With a search, Newest keeps the relevance order from searchTitles.
    if (found != null && f.sort == Sort.Newest) return xs // keep relevance order
    return when (f.sort) {
        Sort.Newest -> if (f.cat == "") xs.sortedBy { it.image.isBlank() } // items with an image first
        else xs.sortedWith(compareBy({ it.catIndex }, { it.itemIndex }))
        Sort.Rated -> xs.sortedWith(compareBy({ -it.votes }, { -it.rating }))
        Sort.Year -> xs.sortedWith(compareBy({ -it.year }, { -it.votes }))
        // Sorting by the exact title breaks ties between titles that differ only in case.
        Sort.AZ -> xs.sortedWith(compareBy({ it.title.lowercase() }, { it.title }))
    }
}
