/*
 * Pairs a browse item with a flag saying whether it's a series.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.BItem

internal data class Slide(val item: BItem, val series: Boolean)
