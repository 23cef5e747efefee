package com.zalrizo.desktop.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player
import java.lang.reflect.Method
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared controls: key helpers, the volume note, drag-scrolling and the
 * styled scrollbars.
 */


/** Compose's AWT-to-Compose key event conversion, looked up by reflection. */
private val toCompose: Method by lazy {
    // Resolved on first use only. The lookup throws if the class or method name changes in the
    // Compose desktop library.
    Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt")
        .getMethod("toComposeEvent", java.awt.event.KeyEvent::class.java)
}

/** The [Session] that menu actions work on; null unless one is provided. */
val LocalMenuSession = compositionLocalOf<Session?> { null }

// ── Keys ──────────────────────────────────────────────────────────────────

/** F (without Ctrl), F11, or Alt+Enter: the fullscreen keys. */
fun KeyEvent.isFullScreenKey(): Boolean =
    (key == Key.F && !isCtrlPressed) ||
    key == Key.F11 ||
    ((key == Key.Enter || key == Key.NumPadEnter) && isAltPressed)

/** 0-9 from either the digit row or the numpad. Anything else is -1. */
fun KeyEvent.digit(): Int = when (key) {
    Key.Zero, Key.NumPad0 -> 0
    Key.One, Key.NumPad1 -> 1
    Key.Two, Key.NumPad2 -> 2
    Key.Three, Key.NumPad3 -> 3
    Key.Four, Key.NumPad4 -> 4
    Key.Five, Key.NumPad5 -> 5
    Key.Six, Key.NumPad6 -> 6
    Key.Seven, Key.NumPad7 -> 7
    Key.Eight, Key.NumPad8 -> 8
    Key.Nine, Key.NumPad9 -> 9
    else -> -1
}

/** An AWT key event converted to Compose's. */
fun composeKey(e: java.awt.event.KeyEvent): KeyEvent =
    KeyEvent(checkNotNull(toCompose.invoke(null, e)))

// ── Volume note ───────────────────────────────────────────────────────────

@Composable
fun VolumeNote(player: Player, modifier: Modifier) {
    var lastChange by remember { mutableLongStateOf(0L) }
    var changeCount by remember { mutableIntStateOf(0) }
    LaunchedEffect(player.level, player.muted) {
        // The first run of this effect is the initial composition, not a user change, so only
        // later runs stamp the time; without the count the note would show at startup.
        if (changeCount++ > 0) lastChange = System.currentTimeMillis()
    }
    // Auto-dismiss: keep `nowMs` ticking until the note has run out.
    var nowMs by remember { mutableLongStateOf(0L) }
    LaunchedEffect(lastChange) {
        nowMs = lastChange
        // Polls every 200 ms rather than sleeping once, so a new change restarts the effect and
        // the timer. The loop runs to 1600 ms, past the 1500 ms cutoff, so the last tick lands
        // after the note has expired.
        while (System.currentTimeMillis() - lastChange < 1600) {
            delay(200); nowMs = System.currentTimeMillis()
        }
        // One final tick after the loop, so `shown` is re-evaluated as false even when the last
        // delay ended just short of the cutoff.
        nowMs = System.currentTimeMillis()
    }
    // Only on a real change, never at first composition — at a cold start lastChange
    // is still 0, which would satisfy any plain time-since check and flash the note
    // for 1.5 s before anything happened.
    val shown = lastChange != 0L && nowMs - lastChange < 1500
    if (!shown) return
    Note(modifier) {
        Icon(if (player.muted) "volume_off" else "volume_up", 20.dp)
        Spacer(Modifier.width(12.dp))
        Label(if (player.muted) tr("Muted") else "${player.level}%", Type.lg.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold))
    }
}

@Composable
fun Volume(player: Player, modifier: Modifier) {
    KeepLtr { volumeContent(player, modifier) }
}

// Content of the volume control: a mute icon, and a bar whose filled width follows the player's level.
@Composable
private fun volumeContent(player: Player, modifier: Modifier) {
    val level = player.level
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        RoundIcon(
            if (player.muted) "volume_off" else "volume_up",
            size = 40.dp,
            onClick = { player.toggleMute() },
        )
        Spacer(Modifier.width(12.dp))
        // The handlers are built once per player, so recomposing does not create new handler
        // objects for the pointer inputs.
        val tapHandler = remember(player) { volumeTapHandler(player) }
        val dragHandler = remember(player) { volumeDragHandler(player) }
        // Tap and drag are installed as separate pointer inputs, so each gesture detector runs on
        // its own.
        Box(
            Modifier.width(140.dp).height(24.dp)
                .pointerInput(Unit, tapHandler)
                .pointerInput(Unit, dragHandler),
            contentAlignment = Alignment.CenterStart,
        ) {
            // translucent track behind the filled level bar
            Box(Modifier.fillMaxWidth().height(5.dp).background(Color(0x4DFFFFFF), RoundedCornerShape(3.dp)))
            // Level is treated as 0 to 100, so 50 fills half of the 140 dp track (70 dp). When
            // muted, the bar is empty whatever the level is.
            Box(
                Modifier.fillMaxWidth(if (player.muted) 0f else level / 100f).height(5.dp)
                    .background(Pal.white, RoundedCornerShape(3.dp)),
            )
        }
    }
}

/** A dark pill-shaped note, as shown for volume changes. */
@Composable
fun Note(modifier: Modifier, content: @Composable () -> Unit) {
    Row(
        modifier
            .background(Color(0xE60A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 22.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

// ── Touch drag-scroll ─────────────────────────────────────────────────────

/**
 * Drag-to-scroll for [state], along the vertical axis or, with [vertical]
 * false, the horizontal one; flings on release.
 */
fun Modifier.dragScroll(state: androidx.compose.foundation.gestures.ScrollableState, vertical: Boolean = true): Modifier = composed {
    val scope = rememberCoroutineScope()
    val fling = androidx.compose.foundation.gestures.ScrollableDefaults.flingBehavior()

    // RTL layouts reverse horizontal lazy-row offsets; compensate by negating dx.
    val rtlSign = if (!vertical &&
        LocalLayoutDirection.current == LayoutDirection.Rtl) -1f else 1f

    // The handler is rebuilt only when one of these inputs changes, so the tracker and callbacks
    // always close over the current state, scope and sign.
    val handler = remember(vertical, scope, state, fling, rtlSign) {
        PointerInputEventHandler {
            val tracker = VelocityTracker()
            // The finger moves opposite to the content, so the drag delta is negated before
            // dispatching. For example, dragging down 30 px scrolls up by 30.
            val onDrag: (PointerInputChange, Float) -> Unit = { change, delta ->
                tracker.addPosition(change.uptimeMillis, change.position)
                state.dispatchRawDelta(-delta * rtlSign)
            }
            // Velocity is read before the reset, so each fling uses only this gesture's samples.
            // Its sign is flipped the same way as the drag deltas.
            val onEnd: () -> Unit = {
                val velocity = tracker.calculateVelocity()
                val speed = if (vertical) velocity.y else velocity.x
                tracker.resetTracking()
                scope.launch {
                    // The fling runs inside `state.scroll`, which cancels any fling still running
                    // from an earlier drag.
                    state.scroll { with(fling) { performFling(-speed * rtlSign) } }
                }
            }
            if (vertical) detectVerticalDragGestures(onDragEnd = onEnd, onVerticalDrag = onDrag)
            else detectHorizontalDragGestures(onDragEnd = onEnd, onHorizontalDrag = onDrag)
        }
    }

    // These keys restart pointer input when the scroll target, axis or direction changes. That
    // drops any gesture already in progress.
    pointerInput(state, vertical, rtlSign, block = handler)
}

/** Drag-to-scroll combined with a plain vertical scroll. */
fun Modifier.dragVerticalScroll(): Modifier = composed {
    val s = rememberScrollState()
    // The same ScrollState feeds both the drag and verticalScroll, so dragging and wheel scrolling
    // stay in step.
    this.dragScroll(s).verticalScroll(s)
}

/**
 * The styled scrollbar, for pages that scroll through a lazy list.
 */
@Composable
fun ListBar(state: LazyListState, modifier: Modifier = Modifier) {
    VerticalScrollbar(
        rememberScrollbarAdapter(state), modifier.fillMaxHeight(),
        style = BarStyle,
    )
}

/** Same bar for lazy grids. */
@Composable
fun GridBar(state: LazyGridState, modifier: Modifier = Modifier) {
    VerticalScrollbar(
        rememberScrollbarAdapter(state), modifier.fillMaxHeight(),
        style = BarStyle,
    )
}

/** And for plainly scrolled pages. */
@Composable
fun PageBar(state: ScrollState, modifier: Modifier = Modifier) {
    VerticalScrollbar(
        rememberScrollbarAdapter(state), modifier.fillMaxHeight(),
        style = BarStyle,
    )
}

/**
 * A single style is shared by the list, grid and page bars so that all of them look alike.
 */
private val BarStyle = ScrollbarStyle(
    minimalHeight = 40.dp, thickness = 6.dp,
    shape = RoundedCornerShape(3.dp),
    hoverDurationMillis = 250,
    unhoverColor = Color(0x2EFFFFFF),
    hoverColor = Color(0x80FFFFFF),
)
