/*
 * Suspends the calling coroutine until the appear value finishes its run; cancelling that
 * coroutine stops it partway.
 */
package com.zalrizo.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/**
 * HoverCard 开场动画：在 160ms 内将 [appear] 动画到 1。
 */
internal suspend fun animateHoverCardAppear(appear: Animatable<Float, AnimationVector1D>) {
    appear.animateTo(1f, tween(durationMillis = 160))
}
