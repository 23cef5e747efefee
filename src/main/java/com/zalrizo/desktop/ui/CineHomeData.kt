package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem

/**
 * Home screen content. Provider maps key film and series lists by a string; each theme pairs a
 * string with its items.
 */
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
