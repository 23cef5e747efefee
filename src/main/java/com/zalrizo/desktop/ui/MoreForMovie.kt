package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.normForSearch

/** "More like this" for a movie: sibling movies in the same category, newest first. */
fun moreForMovie(title: String, d: BrowseData?, cat: String, id: Int): List<BItem> {
    // The movie's own normalized title is dropped too, so re-uploads under another id don't
    // suggest themselves; sorting before distinctBy keeps the newest copy, capped at 18.
    val own = normForSearch(title)
    return d?.byCat?.get(cat)
        ?.filter { it.id != id && it.image.isNotBlank() && normForSearch(it.title) != own }
        ?.sortedByDescending { it.added }
        ?.distinctBy { normForSearch(it.title) }?.take(18).orEmpty()
}
