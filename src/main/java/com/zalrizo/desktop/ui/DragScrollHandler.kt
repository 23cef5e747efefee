/*
 * Turns pointer drags into scrolling of a ScrollableState, followed by a fling on release. Each
 * drag event consumes the change, records its position in one velocity tracker and dispatches the
 * negated delta to the state. On drag end, the tracked axis velocity starts a fling launched in
 * the given coroutine scope.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.scroll
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Scrolls [state] by dragging and flings with [fling] using the release velocity.
 * [flip] scales the horizontal drag delta and the fling velocity.
 */
internal class DragScrollHandler(
    private val vertical: Boolean,
    private val scope: CoroutineScope,
    private val state: ScrollableState,
    private val fling: FlingBehavior,
    private val flip: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // One tracker serves the drag callbacks and end() for as long as this invocation runs.
        val tracker = VelocityTracker()
        fun end() {
            val v = tracker.calculateVelocity()
            // Clearing samples after reading keeps the next drag's velocity from mixing in this
            // drag's positions.
            tracker.resetTracking()
            val speed = if (vertical) v.y else v.x
            // Negated like drag deltas, so speed -400 with flip 1 flings at 400.
            scope.launch { state.scroll { with(fling) { performFling(-speed * flip) } } }
        }
        // Vertical deltas are not scaled by flip; cancelling only clears the tracker, so no fling
        // follows.
        if (vertical) detectVerticalDragGestures(
            onDragStart = { scope.launch { state.stopScroll() } },
            onDragEnd = { end() },
            onDragCancel = { tracker.resetTracking() },
            onVerticalDrag = { ch, dy ->
                ch.consume(); tracker.addPosition(ch.uptimeMillis, ch.position); state.dispatchRawDelta(-dy)
            },
        ) else detectHorizontalDragGestures(
            onDragStart = { scope.launch { state.stopScroll() } },
            onDragEnd = { end() },
            onDragCancel = { tracker.resetTracking() },
            onHorizontalDrag = { ch, dx ->
                ch.consume(); tracker.addPosition(ch.uptimeMillis, ch.position); state.dispatchRawDelta(-dx * flip)
            },
        )
    }
}
