/*
 * Content-type function that gives every programme row the same null content type.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Epg

class ProgrammeListContentType(private val items: List<Epg>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading items[index] throws when the index is outside the list.
        items[index]; return null
    }
}
