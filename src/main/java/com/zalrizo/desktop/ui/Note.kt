package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem

/** A note of some kind about an item, whether it is a series, and when it was made. */
internal data class Note(val kind: String, val item: BItem, val series: Boolean, val at: Long)
