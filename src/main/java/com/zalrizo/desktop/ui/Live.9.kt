package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.StartOvers
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.delay

/**
 * Full-screen live playback with the channel overlay and remote-key handling.
 */
@Composable
fun LiveFull(
    session: Session,
    player: Player,
    onLeave: () -> Unit,
    onStartOver: ((Route.Play) -> Unit)? = {},
) {
    val lib = session.live
    // The key is the playing id with its "l" prefix dropped; a key that does not parse as a number
    // leaves no playing channel.
    val playing = player.playingKey?.removePrefix("l")?.toIntOrNull()
        ?.let { lib?.byId(session.liveData?.rowId(it) ?: it) }
    // Recomputed only when the live data or the favourites change; without live data the raw
    // favourites are used.
    val favs = remember(session.liveData, session.favs) {
        session.liveData?.let { favRows(session, it) } ?: session.favs.toSet()
    }
    // Starting at composition time shows the bar for its first 4 seconds.
    val shownAtState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var shownAt by shownAtState
    val paneState = remember { mutableStateOf(LPane.None) }
    var pane by paneState
    // Only the picture modes 0 to 2 are accepted; other stored values are clamped.
    val pictureState = remember { mutableIntStateOf(session.settings.picture.coerceIn(0, 2)) }
    var picture by pictureState
    var tick by remember { mutableLongStateOf(0L) } // half-second clock for the bar's auto-hide and the start-over refresh
    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            tick = System.currentTimeMillis()
        }
    }
    // the bar shows for a few seconds after any key while no pane is open, or while
    // playback has an error
    val bar = (pane == LPane.None && tick - shownAt < 4_000) || player.error != null

    // While the bar is visible, ask for the catch-up table of the playing channel's
    // replay copy so the Start-over button can appear.
    val cuCopy = playing?.let { session.liveData?.catchupOf(it) }
    // Keyed on bar, so the table is asked for again each time the bar reappears.
    LaunchedEffect(cuCopy?.id, bar) {
        if (bar && cuCopy != null) session.cred?.let { CatchupTables.want(it, cuCopy.id) }
    }
    val cuTick = CatchupTables.tick
    // Keyed on tick / 30_000, so the button is recomputed at most once per 30-second bucket (e.g.
    // 59_500 and 60_000 fall in buckets 1 and 2), or when a catch-up table arrives.
    val startOver = remember(cuCopy?.id, playing?.id, cuTick, tick / 30_000) {
        if (cuCopy == null || playing == null) {
            null
        } else {
            // The guide and start-over lookups work in epoch seconds.
            val now = System.currentTimeMillis() / 1_000
            StartOvers.of(
                CatchupTables.of(cuCopy.id),
                (guideFile(session, playing.id) ?: EpgNow.of(playing.id))
                    ?.let { LocalGuide.onAt(it, now) },
                now,
            )
        }
    }

    val keys = remember { FocusRequester() }
    // take the keyboard focus back whenever no pane is open
    LaunchedEffect(pane) {
        // requestFocus throws if the requester is not yet attached to a node; that failure is
        // ignored.
        if (pane == LPane.None) runCatching { keys.requestFocus() }
    }
    // Escape acts on key-up, and only after its key-down was seen here
    var escDown by remember { mutableStateOf(false) }
    val prevState = remember { mutableStateOf<Channel?>(null) }
    var prev by prevState // the channel Back returns to
    val typedState = remember { mutableStateOf("") }
    var typed by typedState // channel-number entry
    // commit a typed number: after a short idle, or instantly on Enter
    LaunchedEffect(typed) {
        if (typed.isEmpty()) return@LaunchedEffect
        delay(1_500)
        tuneTyped(playing, session, player, typedState, prevState, shownAtState)
    }
    val liveKeys = remember(onLeave, playing, session, player) {
        fn@{ ev: KeyEvent ->
            // Escape closes the open pane, or leaves, when it is released
            if (ev.key == Key.Escape) {
                // Only a release whose press was seen here acts, so an Escape pressed while
                // another element had focus does not also close or leave on its release.
                if (ev.type == KeyEventType.KeyDown) escDown = true
                else if (escDown) {
                    escDown = false
                    if (pane != LPane.None) pane = LPane.None else onLeave()
                }
                return@fn true
            }
            // Key-ups other than Escape are not consumed.
            if (ev.type != KeyEventType.KeyDown) return@fn false
            shownAt = System.currentTimeMillis() // any key wakes the overlay
            when {
                ev.key == Key.Backspace -> {
                    if (pane != LPane.None) pane = LPane.None
                    else if (prev != null) {
                        // Re-read because a delegated var is not smart-cast; returning here still
                        // consumes the key.
                        val back = prev ?: return@fn true
                        // stay in the current list when it still holds that channel
                        val list = LiveNow.list.takeIf { xs -> xs.any { it.id == back.id } }
                            ?: listOf(back)
                        watchChannel(session, player, back, list)
                        // Swapping with the current channel lets repeated Backspace toggle between
                        // two channels.
                        prev = playing
                        shownAt = System.currentTimeMillis()
                    } else onLeave()
                    true
                }
                // the start key opens the channel list
                ev.key == startKey && pane == LPane.None -> { pane = LPane.Channels; true }
                // Returning false lets the event reach the open pane.
                pane != LPane.None -> false // the pane handles its own keys
                ev.isFullScreenKey() -> { onLeave(); true }
                // digits type a channel number, committed by Enter (or after a short idle)
                digit(ev) >= 0 -> { if (typed.length < 5) typed += digit(ev); true }
                (ev.key == Key.Enter || ev.key == Key.NumPadEnter) && typed.isNotEmpty() -> {
                    tuneTyped(playing, session, player, typedState, prevState, shownAtState)
                    true
                }
                // channel up / down
                ev.key == Key.DirectionUp || ev.key == Key.PageUp -> { zap(playing, session, player, prevState, shownAtState, -1); true }
                ev.key == Key.DirectionDown || ev.key == Key.PageDown -> { zap(playing, session, player, prevState, shownAtState, 1); true }
                // mute / volume
                ev.key == Key.M -> { player.toggleMute(); true }
                // The volume moves in steps of 5 from the player's current level, and no limit is
                // applied here.
                ev.key == Key.Plus || ev.key == Key.Equals || ev.key == Key.NumPadAdd -> { player.setVolume(player.level + 5); true }
                ev.key == Key.Minus || ev.key == Key.NumPadSubtract -> { player.setVolume(player.level - 5); true }
                else -> true
            }
        }
    }
    // the key listener reads the latest handler through State, so it is installed only once
    val liveKeysNow = rememberUpdatedState(liveKeys)
    DisposableEffect(Unit) {
        onDispose { }
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        VideoSurface(
            player,
            Modifier.fillMaxSize(),
            picture,
        )
        VideoLayer(overlay = true) {
            overlayContent(
                keys = keys,
                player = player,
                onLeave = onLeave,
                liveKeys = liveKeys,
                shownAt = shownAtState,
                pane = paneState,
                session = session,
                bar = bar,
                playing = playing,
                favs = favs,
                typed = typedState,
                startOver = startOver,
                cuCopy = cuCopy,
                onStartOver = onStartOver,
                prev = prevState,
                picture = pictureState,
            )
        }
    }
}
