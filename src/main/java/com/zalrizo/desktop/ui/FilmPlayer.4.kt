package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.play.Player

// Builds the player's overlay: the controls, the top and bottom bars, the notes and the side panels.
@Composable
private fun filmPlayerContent(controls: Boolean, keys: FocusRequester, filmKeys: (KeyEvent) -> Boolean, paneState: MutableState<Pane>, shownAtState: MutableLongState, full: Boolean, onFull: (Boolean) -> Unit, r: Route.Play, session: Session, skipIntro: Boolean, introUsedState: MutableState<Boolean>, settings: AppSettings, dur: Long, nearEnd: Boolean, next: Route.Play?, nextMs: Long, cardFromState: MutableLongState, catchup: Boolean, player: Player, creditsState: MutableState<Boolean>, showName: String, epState: EpisodesState, showState: MutableState<ShowInfo?>, pos: Long, fromStart: Boolean, pictureState: MutableIntState) {
    // Read once per composition to decide layout; handlers that run later read the state again
    // instead of using these values.
    val pane = currentPane(paneState)
    val show = currentShow(showState)
    Box(
        Modifier
            .fillMaxSize()
            .background(videoGlass)
            .focusRequester(keys)
            .focusable()
            .pointerHoverIcon(if (controls || pane != Pane.None) PointerIcon.Default else NoPointer)
            .onPointerEvent(PointerEventType.Move, onEvent = { pointerMove(shownAtState, this, it) })
            .onPointerEvent(PointerEventType.Scroll, onEvent = { pointerControl(player, paneState, this, it) })
            .onPreviewKeyEvent(filmKeys)
    ) {
        // Video surface: double-click toggles full screen, a single tap closes an open pane.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(full) {
                    // Keyed on full so the detector restarts when it changes; otherwise
                    // onDoubleTap would keep the old value and could never toggle back. The tap
                    // also re-reads the pane, because the pane captured at composition may be
                    // stale by then.
                    detectTapGestures(
                        onDoubleTap = { onFull(!full) },
                        onTap = {
                            shownAtState.longValue = System.currentTimeMillis()
                            if (currentPane(paneState) != Pane.None) setPane(paneState, Pane.None) else player.togglePause()
                        }
                    )
                }
        )
        // An error takes precedence over the loading spinner, so a failed stream never shows both.
        if (player.error != null) {
            ErrorBox(player)
        } else if (!player.ready) {
            Spinner(Modifier.align(Alignment.Center))
        }
        if (controls) {
            // Darkens the top and bottom edges behind the controls.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color(0xB3000000),
                        0.25f to Color(0x33000000),
                        0.65f to Color(0x33000000),
                        1f to Color(0xE6000000)
                    )
                )
            )
            // BACK: fullscreen collapses first, otherwise the player is left.
            Row(Modifier.align(Alignment.TopStart).padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundIcon("arrow_back") { if (full) onFull(false) else leave(player, onFull, session, catchup, r) }
                Spacer(Modifier.width(12.dp))
                Label("Esc", Type.xs.copy(color = Pal.ink4))
            }
            Column(Modifier.align(Alignment.TopCenter).padding(top = 26.dp).width(900.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Label(
                    if (r.kind == "episode") showName else r.title,
                    Type.lg.copy(fontSize = 24.sp, textAlign = TextAlign.Center)
                )
                // Episode titles carry a suffix after " · ", e.g. "Pilot · S1 E1" gives "S1 E1";
                // with no separator the result is empty and becomes null, so it drops out of the
                // line.
                val ep = if (r.kind == "episode") r.title.substringAfter(" · ", "").ifEmpty { null } else null
                // An empty quality label becomes null so it adds no stray separator.
                val q = qualityOf(player.videoWidth, player.videoHeight).ifEmpty { null }
                // Speed appears only when it differs from normal, e.g. "1.5×".
                val speed = if (player.speed != 1f) "${player.speed}×" else null
                // Only the present parts are joined; when none are present the line is hidden.
                val meta = listOfNotNull(ep, q, speed).joinToString(" · ")
                if (meta.isNotEmpty()) {
                    Label(
                        meta,
                        Type.md.copy(color = Pal.ink2, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
                    )
                }
            }
            Column(
                Modifier.align(Alignment.TopEnd).padding(26.dp),
                horizontalAlignment = Alignment.End
            ) {
                Label(
                    Times.hm(System.currentTimeMillis()),
                    Type.xl,
                )
                // A zero or negative duration means the length is unknown, so no end time is
                // shown.
                if (dur > 0) {
                    // Remaining time is scaled by the playback speed.
                    val endsAt = System.currentTimeMillis() + ((dur - pos) / player.speed).toLong()
                    Label(trf("Ends at %s", Times.hm(endsAt)), Type.sm.copy(color = Pal.ink2))
                }
            }
            KeepLtr {
                progressContent(this, settings, player, shownAtState)
            }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(start = 44.dp, end = 44.dp, bottom = 26.dp)
            ) {
                KeepLtr { leftTimeContent(player, dur, shownAtState) }
                KeepLtr { rightTimeContent(player, pos, dur) }
                Spacer(Modifier.height(14.dp))
                Box(Modifier.fillMaxWidth()) {
                    Volume(player, Modifier.align(Alignment.CenterStart))
                    Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Pill("Audio & subtitles", "subs") { setPane(paneState, Pane.Tracks) }
                        // Shown only once show info has loaded, since the episodes panel depends
                        // on it.
                        if (show != null) Pill("Episodes", "episodes") { openEpisodes(r, showState, epState, paneState) }
                        if (next != null) Pill("Next episode", "next") { playNext(next, session, catchup, player, r) }
                        // Offered only when playback started from the beginning of a live item.
                        if (fromStart) Pill("Back to live", "tv", accent = true) { backToLive(fromStart, player, onFull, session, catchup, r) }
                        Pill("More", "more") { setPane(paneState, Pane.More) }
                    }
                    RoundIcon("picture", modifier = Modifier.align(Alignment.CenterEnd), hint = "Full screen") { onFull(!full) }
                }
            }
        }
        VolumeNote(player, Modifier.align(Alignment.TopCenter).padding(top = 110.dp))
        // Shares its top position with the struggle hint.
        ServerNote(player, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        // Hints and reminders are suppressed while any pane is open so they do not sit over it.
        if (pane == Pane.None) StruggleHint(player, session, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        // Floating intro skip, raised above the controls while they are shown.
        if (skipIntro) SkipIntroPill(
            Modifier.align(Alignment.BottomEnd).padding(end = 44.dp, bottom = if (controls) 190.dp else 44.dp)
        ) { doSkipIntro(player, settings, dur, introUsedState, shownAtState) }
        if (pane == Pane.None) ReminderHost(session, player, Modifier.align(Alignment.TopEnd).padding(top = 96.dp, end = 28.dp))

        // Auto-advance card near the end, in the same corner as the skip pill.
        if (nearEnd && pane == Pane.None && next != null) NextCard(next, cardFromOf(cardFromState), nextMs, player,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 44.dp, bottom = if (controls) 190.dp else 44.dp),
            onPlay = { playNext(next, session, catchup, player, r) }
        ) { setCredits(creditsState, true) }
        // Uses the pane read at the top of this composition; every panel closes by setting the
        // pane back to None.
        when (pane) {
            Pane.Tracks -> {
                // Versions are looked up only for movies, by numeric id; an id that does not parse
                // falls back to 0.
                val family = if (r.kind == "movie") session.moviesData?.families?.get(r.id.toIntOrNull() ?: 0) else null
                val version = family?.of(r.id.toIntOrNull() ?: 0)
                // The versions panel needs both the family and this title's entry in it; otherwise
                // the plain track list is shown.
                if (family != null && version != null) {
                    FilmVersionsPanel(family, version, player, onPick = { selectVersion(session, r, player, catchup, paneState, it) }) { setPane(paneState, Pane.None) }
                } else {
                    TracksPanel(player) { setPane(paneState, Pane.None) }
                }
            }

            Pane.Episodes -> EpisodesPanel(session, show, r, showName, epState, onPick = { season, episode -> selectEpisode(paneState, r, session, showName, showState, catchup, player, season, episode) }) {
                setPane(paneState, Pane.None)
            }

            Pane.More -> SidePanel("More", onClose = { setPane(paneState, Pane.None) }) {
                moreContent(player, session, r, catchup, paneState, pictureState)
            }

            Pane.Report -> ReportPanel(
                session,
                if (catchup) ReportAbout("live", r.id.substringBefore('|').toIntOrNull() ?: 0, r.title, player.error)
                else ReportAbout(r.kind, r.id.toIntOrNull() ?: 0, r.title, player.error)
            ) { setPane(paneState, Pane.None) }

            Pane.Speed -> SidePanel("Speed", onClose = { setPane(paneState, Pane.None) }) { speedContent(player, paneState) }

            Pane.None -> {}
        }
    }
}
