/*
 * Raises a composable and enlarges it slightly in proportion to a float state.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

class LiftGraphicsLayer(
    private val liftState: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Value 1 shifts it 6 dp up.
        graphicsLayer.translationY = -with(graphicsLayer) { 6f.dp.toPx() } * liftState.value
        // Value 1 gives scale 1.03.
        val s = 1f + 0.03f * liftState.value
        graphicsLayer.scaleX = s
        graphicsLayer.scaleY = s
    }
}
