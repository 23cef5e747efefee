package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Progress

/** A home-rail card; [kind] picks how it is drawn and [image] is its background URL. */
internal data class HeroItem(
    val kind: String,
    val title: String,
    val line: String,          // sub-line under the title
    val image: String,         // card background URL
    val progress: Float,
    val tag: String,           // corner badge
    val id: Int,
    val p: Progress? = null,
    val ext: String = ""
)
