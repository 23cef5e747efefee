package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.StartOver
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.play.Player

/** Full-screen live: it fills the window, settings come up as a panel that lifts over it rather
 *  than shrinking it, and every control sits on the screen it belongs to. */
@Composable
fun LiveFull(session: Session, player: Player, onLeave: () -> Unit, prevState: MutableState<Channel?>, downUrl: MutableState<String?>, startOver: StartOver?, onStartOver: (String) -> Unit) {
    val keys = remember { FocusRequester() }
    var channels by remember { mutableStateOf(session.liveData?.channels ?: emptyList()) }
    var active by remember { mutableStateOf(session.liveData?.active?.firstOrNull { it.id == session.liveChannel }) }
    var cats by remember { mutableStateOf(session.liveData?.categories ?: emptyList()) }

    val shownAtState = remember { mutableLongStateOf(0L) }
    var shownAt by shownAtState
    // Which side panel is open, if any. Over the video, not a route — the channel is still playing
    // underneath.
    val paneState = remember { mutableStateOf(LPane.None) }
    var pane by paneState
    var prev by prevState
    val picture = remember { mutableIntStateOf(0) }
    // Kept up while a pane is open as well as while the chrome is: settings lifting over a channel
    // you cannot see is a trap.
    val bar = barOnScreen(shownAtState, keys) || pane != LPane.None

    // The channel on screen for this pass.
    val playing = active
    // Where this channel can be watched from the start.
    val cuCopy = playing?.let { session.liveData?.carryOver(it) }
    val favs = session.favorites

    LaunchedEffect(session.liveChannel) {
        // An id not in the list keeps the previous channel rather than blanking the screen.
        active = channels.firstOrNull { it.id == session.liveChannel } ?: active
        // OSD on every zap, TiviMate-style: the channel name with its logo beside it. Fires on
        // Up/Down and on channel picks alike, since both move session.liveChannel.
        val ch = active
        if (ch != null) {
            val now = session.liveNow[ch.id]
            Osd.show(Notice(text = channelTitle(ch.name), sub = now?.title.orEmpty(), logo = ch.logo))
        }
    }
    // The Up/Down/digit zap path (a key or a remote) only updates session.liveChannel — this keeps
    // the screen's view of the channel, and so the OSD, the logo, the name, in step with it. The
    // guide pick does that itself too, which is harmless.
    val live = session.liveChannel
    LaunchedEffect(live, channels) {
        // 0 means no channel is tuned, and it never clears active. The id check stops the same
        // channel from being reassigned.
        if (live != 0 && live != active?.id) active = channels.firstOrNull { it.id == live } ?: active
    }
    LaunchedEffect(session.liveData) {
        // A null liveData keeps the lists already held rather than emptying the screen.
        channels = session.liveData?.channels ?: channels
        cats = session.liveData?.categories ?: cats
    }

    // Any of it changing means the old strip is serving channels that are not on screen now.
    LaunchedEffect(active, channels, cats) { downUrl.value = nextLiveUrl(session, active?.id ?: 0, 1) }
    // Leaving this screen drops the next-channel URL, so nothing is prepared for a screen that is
    // gone.
    DisposableEffect(Unit) { onDispose { downUrl.value = null } }

    val zap = remember { zapState() }
    // The zap timer restarts from the moment the new stream reports ready.
    LaunchedEffect(player.ready) { if (player.ready) { zap.lastTickMs = System.currentTimeMillis() } }

    // The digits taken since the last sweep: a channel number above nine takes two presses, and
    // showing them while they are taken is what stops it looking dead.
    val typedState = remember { mutableStateOf("") }
    val typed by typedState

    // The pane is shut before leaving, so a return does not reopen it.
    val goBack = { pane = LPane.None; onLeave() }

    val liveKeys = liveKeyHandler(
        session, player, paneState, shownAtState, zap, active, channels, cats, prevState, typedState, goBack,
    )

    Box(
        Modifier.fillMaxSize().background(videoGlass)
            .focusRequester(keys).focusable()
            .onPointerEvent(PointerEventType.Move) { shownAt = System.currentTimeMillis() }
            .onPointerEvent(PointerEventType.Scroll) { panePointer(player, paneState, shownAtState, it) }
            .pointerInput(Unit, leavePointerHandler(onLeave, shownAtState, paneState))
            .onPreviewKeyEvent(liveKeys),
    ) {
        // An error replaces the spinner; both are never shown together.
        if (player.error != null) ErrorBox(this, player) else if (!player.ready) Spinner(Modifier.align(Alignment.Center))
        ServerNote(player, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        // Hidden while a pane is open. It shares the top-centre slot with the server note.
        if (pane == LPane.None) StruggleHint(player, session, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        CopyNote(Modifier.align(Alignment.TopCenter).padding(top = 70.dp))
        VolumeNote(player, Modifier.align(Alignment.TopCenter).padding(top = 110.dp))
        // Hidden while a pane is open, because panes take that side.
        if (pane == LPane.None) ReminderHost(session, player, Modifier.align(Alignment.TopEnd).padding(top = 96.dp, end = 28.dp))
        // Digits taken but not yet turned into a channel, coloured by whether that number exists.
        if (typed.isNotEmpty()) {
            // Text that is not a number, or a number no channel has, gives null and the miss
            // colour. It searches everything, not only the channels in the current list.
            val match = typed.toIntOrNull()?.let { n -> session.liveData?.everything?.firstOrNull { it.num == n } }
            Note(Modifier.align(Alignment.TopEnd).padding(top = 90.dp, end = 28.dp)) {
                Label(
                    typed, Type.label.copy(color = if (match != null) Pal.accent else Pal.miss),
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
        // The null check is on playing, a local copy of active, because a delegated var cannot be
        // smart-cast.
        if (bar && playing != null) {
            // Readable over the picture.
            Box(Modifier.align(Alignment.TopStart).fillMaxWidth().height(120.dp).background(Brush.verticalGradient(listOf(Color(0xB3000000), Color.Transparent))))
            Row(Modifier.align(Alignment.TopStart).padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundIcon("arrow_back", description = "Back", onClick = { onLeave() })
                Spacer(Modifier.width(14.dp))
                Label("Esc", Type.xs.copy(color = Pal.ink4))
            }
            // Read during composition, so the clock only moves when this screen recomposes.
            Label(Times.hm(System.currentTimeMillis()), Type.xl, Modifier.align(Alignment.TopEnd).padding(28.dp))
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(300.dp)
                .background(Brush.verticalGradient(0f to Color.Transparent, .4f to Color(0xD9000000), 1f to Color(0xFA000000))))
            Row(Modifier.align(Alignment.BottomStart).padding(start = Dim.pad, end = Dim.pad, bottom = 110.dp), verticalAlignment = Alignment.CenterVertically) {
                Picture(playing.logo, 120.dp, 80.dp, Modifier.size(120.dp, 80.dp).clip(RoundedCornerShape(12.dp)), ContentScale.Fit)
                Spacer(Modifier.width(20.dp))
                Column {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Tag("LIVE", filled = true)
                        // The stream's own shape, read off the decoder.
                        qualityOf(player.videoWidth, player.videoHeight).takeIf { it.isNotEmpty() }?.let { Tag(it) }
                    }
                    Spacer(Modifier.height(6.dp))
                    // A number of 0 or less drops the prefix and shows the name alone.
                    Label((if (playing.num > 0) "${playing.num} · " else "") + channelTitle(playing.name), Type.xl.copy(fontSize = 32.sp))
                    Guide(session, playing, 1)
                }
            }
            // Order matters here: pillAction gets the index, not the label, so 0 is Channels, 1
            // the guide, 2 the favourite, 3 audio and subtitles and 4 More. Inserting or
            // reordering an entry shifts what every later pill does.
            val acts = listOf("list" to "Channels", "guide" to "TV guide", (if (playing.id in favs) "star_on" to "Favourite ✓" else "star" to "Favourite"),
                "subs" to "Audio & subtitles", "more" to "More")
            Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                acts.forEachIndexed { i, (icon, label) -> Pill(label, icon) { pillAction(i, playing, paneState, session) } }
                // Shown only when both a start-over source and a carry-over copy of this channel
                // exist.
                if (startOver != null && cuCopy != null) Pill("Watch from the start", "restart") { onStartOver(startOverRoute(playing, cuCopy, startOver)) }
            }
            Volume(player, Modifier.align(Alignment.BottomStart).padding(start = Dim.pad, bottom = 44.dp))
            Label("↑ ↓ change channel · ← channels · Backspace last channel · M mute · + − or the wheel: sound · Esc leaves full screen", Type.xs.copy(color = Pal.ink4), Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
        }

        when (pane) {
            LPane.Channels -> {
            // A tap off the list closes the drawer; taps on the list itself are swallowed.
            Box(Modifier.fillMaxSize().pointerInput(Unit, channelsPointerHandler(paneState)))
            Column(Modifier.align(Alignment.CenterStart).width(440.dp).fillMaxHeight().background(Color(0xFA0D0D10)).border(1.dp, Color(0x1AFFFFFF))
                .pointerInput(Unit, swallowPointerHandler)
                .padding(start = 14.dp, top = 22.dp, end = 4.dp, bottom = 14.dp)) {
                Row(Modifier.padding(start = 8.dp, end = 10.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label("Channels", Type.xl, Modifier.weight(1f))
                    RoundIcon("close", size = 36.dp, onClick = { pane = LPane.None })
                }
                val list = LiveNow.list
                // indexOfFirst gives -1 when the playing channel is not in this list, such as a
                // category without it; clamping to 0 opens the drawer at the top instead. The
                // index is only read when the state is first remembered.
                val st = rememberLazyListState(list.indexOfFirst { it.id == playing?.id }.coerceAtLeast(0))
                // The minute is whole minutes since the epoch, so 125000 ms reads as minute 2. In
                // a filtered category (cat != 0) where nothing is currently on, it jumps back to
                // the first row.
                LaunchedEffect(st, list) { if (LiveNow.cat != 0 && !list.any { liveIsCurrent(it, session.liveNow, System.currentTimeMillis() / 60000L) }) st.scrollToItem(0) }
                val minute = rememberMinute()
                LazyColumn(Modifier.dragScroll(st).padding(end = 8.dp), st) {
                    channelItems(list, playing, favs, session.liveNow, minute,
                        onHover = { ch -> prev = ch },   // held so the frame can be read before the zap
                        onZap = { w -> Tunes.stage(w.logo); player.play(w.url); active = w; session.liveChannel = w.id; pane = LPane.None; Tunes.play(w.logo) })
                }
            }
            }
            LPane.Guide -> SidePanel(this, "TV guide", onClose = { pane = LPane.None }) {
                guidePanelContent(playing, session)
            }
            LPane.Tracks -> TracksPanel(this, player, onClose = { pane = LPane.None })
            // This panel opens out of More, so closing it goes back to More, not to the bare
            // video.
            LPane.Copies -> SidePanel(this, "Picture", onClose = { pane = LPane.More }) {
                copiesPanelContent(playing, session, player)
            }
            LPane.More -> SidePanel(this, "More", onClose = { pane = LPane.None }) {
                morePanelContent(playing, session, player, prevState, paneState, picture)
            }
            // The about block names the title and the player's error, if it had one.
            LPane.Report -> {
                // With no channel on screen the report goes out without an about block.
                val about = playing?.let { ReportAbout("live", it.id, channelTitle(it.name), player.error) }
                ReportPanel(this, session, about) { pane = LPane.None }
            }
            LPane.None -> Unit
        }
    }

}
