/*
 * Fades a composable by copying a float state into its layer alpha.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

class FadeGraphicsLayer(
    private val liftState: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // 0 is invisible, 1 opaque.
        graphicsLayer.alpha = liftState.value
    }
}
