package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player

/**
 * Fallback when nothing provides a window; readers recompose whenever the provided value changes.
 */
val LocalWindow: ProvidableCompositionLocal<WindowControl> = compositionLocalOf {
    WindowControl { localWindowLambda00(it) }
}

@Composable
fun AppRoot(session: Session, player: Player) = LangDirection {
    appRootLambda0(session = session, player = player)
}

/**
 * ARGB with alpha FF, so fully opaque.
 */
private val NoticeAmber = Color(0xFFFFB547)
