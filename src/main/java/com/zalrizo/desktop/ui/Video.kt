package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.zalrizo.desktop.play.Player

// Picture modes: name to description; the index is the `picture` value.
val PICTURES = listOf("Fit" to "The whole picture", "Fill" to "No black bars", "Stretch" to "Fills the screen")

// Whether video may be shown here. false = no <VideoSurface> registers its area, and
// <VideoLayer> draws its content inline instead of in a popup.
val LocalVideoAllowed: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

// Nearly transparent black for content drawn over the video.
val VideoGlass = Color(0x01000000)

// Black placeholder for the video. It REGISTERS its bounds in the window in VideoArea,
// and the single surface (VideoHost) is placed over it. Clears the area when video is
// not allowed or when it leaves the composition.
@Composable
fun VideoSurface(player: Player, modifier: Modifier, picture: Int = 0, show: Boolean = true) {
    // A fresh key per call site, so several surfaces each keep their own entry in VideoArea
    // instead of overwriting one another.
    val area = androidx.compose.runtime.remember { Any() }
    val allowed = LocalVideoAllowed.current && show && !StartIntro.showing
    androidx.compose.foundation.layout.Box(
        modifier.background(Color.Black).onGloballyPositioned { c ->
            val b = c.boundsInWindow()
            // Bounds under one pixel count as no area, so a collapsed placeholder removes its
            // request rather than registering an empty one.
            if (allowed && b.width >= 1f && b.height >= 1f)
                VideoArea.put(area, VideoArea.Req(b.left.toInt(), b.top.toInt(),
                    (b.right - b.left).toInt(), (b.bottom - b.top).toInt(), picture))
            else VideoArea.remove(area)
        }
    )
    // onGloballyPositioned may not run again when only `allowed` changes, so the entry is removed
    // explicitly when video stops being allowed.
    androidx.compose.runtime.LaunchedEffect(allowed) { if (!allowed) VideoArea.remove(area) }
    DisposableEffect(area) { onDispose { VideoArea.remove(area) } }
}

// The ONE video surface: an AWT Canvas in a SwingPanel, placed at the position/size of
// the current VideoArea request; zero size when there is none. A click on it calls
// the player's onVideoClick.
@Composable
fun VideoHost(player: Player) {
    if (TestMode.inline) return  // nothing is rendered in inline test mode
    // The same canvas is returned by every SwingPanel factory call. Its click listener keeps the
    // `player` from the first composition.
    val canvas = androidx.compose.runtime.remember {
        java.awt.Canvas().apply {
            background = java.awt.Color.BLACK
            isFocusable = false                // the keyboard stays with Compose
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) { player.onVideoClick?.invoke() }
            })
        }
    }
    val req = VideoArea.current
    // Keyed on the picture mode, so the player is only told when the mode changes; with no request
    // nothing is sent.
    androidx.compose.runtime.LaunchedEffect(req?.picture) { req?.let { player.picture(it.picture) } }
    val d = androidx.compose.ui.platform.LocalDensity.current
    androidx.compose.foundation.layout.Box(Modifier.fillMaxSize(), contentAlignment = AbsoluteAlignment.TopLeft) {
        // With no request the panel is sized to zero instead of being dropped, so the canvas stays
        // in the composition.
        val sized = if (req == null) Modifier.size(0.dp)
                    else Modifier.absoluteOffset { IntOffset(req.left, req.top) }
                        .size(width = with(d) { req.width.toDp() }, height = with(d) { req.height.toDp() })
        androidx.compose.ui.awt.SwingPanel(  // Compose positions/sizes, Swing draws
            background = Color.Black,
            factory = { canvas },
            modifier = sized
        )
    }
    // The player is attached while the canvas is displayable and detached when it stops being so.
    DisposableEffect(canvas) {
        val hl = java.awt.event.HierarchyListener { e ->
            if (e.changeFlags and java.awt.event.HierarchyEvent.DISPLAYABILITY_CHANGED.toLong() != 0L)
                if (canvas.isDisplayable) player.attach(canvas)
                else player.detach(canvas)
        }
        canvas.addHierarchyListener(hl)
        // The hierarchy listener only reports later changes, so a canvas that is already
        // displayable is attached here.
        if (canvas.isDisplayable) player.attach(canvas)
        // The listener is removed before the detach, so a displayability change during teardown
        // cannot attach the player again.
        onDispose { canvas.removeHierarchyListener(hl); player.detach(canvas) }
    }
}

// Layer over the video. While video is shown, the content goes into a Popup of the
// layer's size, so it is drawn above the video surface; otherwise it is drawn inline.
// When the size changes, the layers are relaid out now and again after the next frame.
@Composable
fun VideoLayer(modifier: Modifier = Modifier, focusable: Boolean = false, content: @Composable () -> Unit) {
    if (TestMode.inline || !LocalVideoAllowed.current || StartIntro.showing) {
        Box(modifier.fillMaxSize()) { content() }
        return
    }
    var size by remember { mutableStateOf(IntSize.Zero) }
    LaunchedEffect(size) {
        // Zero means the layer has not been measured yet, so there is nothing to relayout.
        if (size == IntSize.Zero) return@LaunchedEffect
        LayerRelayout.now()
        // The second relayout runs after the next frame, once the popup has been placed at the new
        // size.
        withFrameNanos { }
        LayerRelayout.now()
    }
    Box(modifier.fillMaxSize().onSizeChanged { size = it }) {
        // The popup is only created after the layer has a measured size and while the app is
        // active.
        if (size != IntSize.Zero && AppActive.on) {
            Popup(
                alignment = Alignment.TopStart,
                properties = PopupProperties(focusable = focusable, clippingEnabled = false)
            ) {
                with(LocalDensity.current) {
                    Box(Modifier.size(size.width.toDp(), size.height.toDp())) { content() }
                }
            }
        }
    }
}

// The subtitle line. `size` 0/1/2 picks the font size (30/38/48 sp); the text is semi-bold,
// yellow or white, and hidden if empty.
// `box` is the style: the subtitle on a dark rounded background instead of free text
// with a shadow. `modifier` is the zone; the Box only wraps the text.
@Composable
fun SubtitleLine(player: Player, size: Int, yellow: Boolean, box: Boolean, modifier: Modifier) {
    // Trimmed, so a subtitle made only of whitespace is hidden as well.
    val l = player.subText.trim()
    if (l.isEmpty()) return
    val color = if (yellow) Color(0xFFFFD24A) else Color.White
    // Any value other than 0 or 2 gives the middle size, for example 5 gives 38 sp.
    val sp = when (size) { 0 -> 30; 2 -> 48; else -> 38 }
    val textStyle = TextStyle(color = color, fontSize = sp.sp, fontWeight = FontWeight.SemiBold,
        shadow = if (box) null else Shadow(Color.Black, Offset.Zero, 8f), textAlign = TextAlign.Center,
        lineHeight = when (size) { 0 -> 38; 2 -> 58; else -> 47 }.sp)
    androidx.compose.foundation.layout.Box(
        (if (box) modifier.background(Color(0xB3000000), RoundedCornerShape(6.dp)) else modifier)
            .padding(horizontal = 14.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        androidx.compose.material.Text(l, style = textStyle)
    }
}

// While `open`, ESC (through MenuEsc) calls `close`. The callback goes in
// `rememberUpdatedState`, so the latest `close` is called at the time of ESC.
@Composable
fun EscCloses(open: Boolean, close: () -> Unit) {
    val c = rememberUpdatedState(close)
    DisposableEffect(open) {
        // The lambda is created once per effect, so `remove` gets the same instance that `add`
        // registered.
        val f = { c.value() }
        // Removal runs on every dispose, including when `open` was false and nothing was added.
        if (open) MenuEsc.add(f)
        onDispose { MenuEsc.remove(f) }
    }
}

// The window areas where the video is wanted, one per VideoSurface; the latest one placed is
// the one VideoHost fills.
object VideoArea {
    data class Req(val left: Int, val top: Int, val width: Int, val height: Int, val picture: Int)

    private val reqs = androidx.compose.runtime.mutableStateListOf<Pair<Any, Req>>()

    val current: Req? get() = reqs.lastOrNull()?.second

    fun put(key: Any, r: Req) {
        val i = reqs.indexOfFirst { it.first === key }
        if (i < 0) reqs.add(key to r) else if (reqs[i].second != r) reqs[i] = key to r
    }

    fun remove(key: Any) { reqs.removeAll { it.first === key } }
}
