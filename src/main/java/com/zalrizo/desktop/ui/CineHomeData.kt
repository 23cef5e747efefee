/*
 * Builds every row of the home screen from film and series browse data into one holder.
 * cineHomeData starts from homeData's top, new and uhd lists. From these it derives the hero
 * slides, the qualifying providers and the curated rows. Trending and themed rows receive the set
 * of top titles.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.normForSearch

import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData

internal class CineHomeData(
    val slides: List<Slide>,
    val providers: List<Provider>,
    val providerFilms: Map<String, List<BItem>>,
    val providerSeries: Map<String, List<BItem>>,
    val top: List<BItem>,
    val trendFilms: List<BItem>,
    val trendSeries: List<BItem>,
    val awardFilms: List<BItem>,
    val awardSeries: List<BItem>,
    val ratedFilms: List<BItem>,
    val ratedSeries: List<BItem>,
    val newMixed: List<Slide>,
    val themes: List<Pair<String, List<BItem>>>,
    val uhd: List<BItem>,
    val uhdAll: List<BItem>,
)

/** Builds the home rows from the film and series sets; a title shown in an earlier row is skipped in the later curated ones. */
internal fun cineHomeData(movies: BrowseData, series: BrowseData): CineHomeData {
    val h = homeData(movies, series)
    /**
     * Takes up to 4 top films plus up to 3 Latin-titled series from the 10 known ones, drops
     * repeats by normalized title, and caps the result at 7. For example, 4 films and 3 series
     * that share one title give 6 slides.
     */
    val slides = (h.top.take(4).map { Slide(it, false) } + knownTitles(series, 10).filter { isLatin(it) }.take(3).map { Slide(it, true) })
        .distinctBy { normForSearch(it.item.title) }.take(7)
    /**
     * Keeps a provider only when its pattern matches at least 6 films.
     */
    val providers = PROVIDERS.filter { groupFilms(movies, it.re, 6).size >= 6 }
    /**
     * Holds the normalized titles of the top row, for skipping in later rows.
     */
    val shown = HashSet<String>().apply { h.top.forEach { add(normForSearch(it.title)) } }
    /**
     * Zip stops at the shorter list, so 15 new films and 9 new series give 9 pairs, which become
     * 18 slides alternating film and series.
     */
    val newMixed = h.newFilms.take(15).zip(h.newSeries.take(15)).flatMap { (f, s) -> listOf(Slide(f, false), Slide(s, true)) }
    /**
     * Provider rows are keyed by provider name, and groupFilms is called here without a size
     * limit.
     */
    return CineHomeData(
        slides, providers,
        providers.associate { it.name to groupFilms(movies, it.re) },
        providers.associate { it.name to groupFilms(series, it.re) },
        h.top,
        trending(movies, shown), trending(series, shown),
        awardWinners(movies, false), awardWinners(series, true),
        topRated(movies, false), topRated(series, true),
        newMixed,
        themedRows(movies, false, shown),
        h.uhd, h.uhdAll,
    )
}
