/*
 * Top-level composable lambdas, each drawing one icon or badge. Each is built once and the same
 * instance is reused wherever it is passed.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

val playIconLambda: @Composable () -> Unit = { Icon("play", 20.dp, color = Pal.ink2) }

val topBadgeLambda: @Composable () -> Unit = { TopBadge() }

val moviesIconLambda: @Composable () -> Unit = { Icon("movies", 22.dp, color = Pal.ink2) }

/**
 * Draws the same icon, size and color as moviesIconLambda, but is a separate instance.
 */
val moviesIconSecondLambda: @Composable () -> Unit = { Icon("movies", 22.dp, color = Pal.ink2) }

val seriesIconLambda: @Composable () -> Unit = { Icon("series", 22.dp, color = Pal.ink2) }

val uhdBadgeLambda: @Composable () -> Unit = { UhdBadge() }
