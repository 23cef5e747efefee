/*
 * Holds the item lists the home screen is built from: a top list, two sets of studio groups as
 * name, colours and items triples, new films, new series and two UHD lists.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.graphics.Color

import com.zalrizo.desktop.data.BItem

import kotlin.Triple

internal class HomeData(
    val top: List<BItem>,
    val studios: List<Triple<String, List<Color>, List<BItem>>>,   // (name, colours, items)
    val studioRows: List<Triple<String, List<Color>, List<BItem>>>,// (name, colours, items)
    val newFilms: List<BItem>,
    val newSeries: List<BItem>,
    val uhd: List<BItem>,
    val uhdAll: List<BItem>
)
