package com.zalrizo.desktop.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp

import com.zalrizo.desktop.data.BItem

/** What the pop-out is showing: the hovered item, whether it is a series, the hovered
 *  card's bounds and that card's width. */
data class HoverTarget(val item: BItem, val series: Boolean, val bounds: Rect, val cardW: Dp)
