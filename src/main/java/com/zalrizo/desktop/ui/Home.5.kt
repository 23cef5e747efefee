/*
 * Holds the home view's item model, HeroItem, and a composable for a fixed grid of placeholder
 * cards. HeroItem's ext defaults to "mp4", and its p defaults to null. Its progress defaults to
 * -1, so an item built without progress counts as having none.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session

// ── home ────────────────────────────────────────────────────────────────────
private data class HeroItem(
    val title: String,
    val tag: String,
    val line: String,
    val image: String?,
    val id: Int,
    val kind: String,
    val ext: String = "mp4",
    val progress: Float = -1f,           // 0..1 = "continue watching"; <0 = none
    val p: ProgressItem? = null,
)


/**
 * Takes no parameters and reads no state, so every call draws the same six cards inside Dim.gap
 * padding. Changing the 6 here resizes the grid at every call site.
 */
@Composable private fun HomeProgress() = withContentPadding(Dim.gap) { CardGridShimmer(6) }
