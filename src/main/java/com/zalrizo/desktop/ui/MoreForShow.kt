package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.normForSearch

/** "More like this" for a show: sibling shows in the same category, newest first. */
fun moreForShow(b: BItem?, d: BrowseData?, id: Int): List<BItem> =
    b?.let { d?.byCat?.get(it.cat)
        ?.filter { x -> x.id != id && x.image.isNotBlank() }
        ?.sortedByDescending { x -> x.added }
        ?.distinctBy { x -> normForSearch(x.title) }?.take(18)
    }.orEmpty()
