/*
 * Runs the film, episode and catch-up playback screen on a shared Player. FilmPlayer starts the
 * stream whenever the route key changes and remembers the screen's state: the open pane, when the
 * controls were last shown, a 500 ms tick, the credits flag, the picture mode, when the countdown
 * started, whether the intro was skipped, and the show info. From these it works out whether the
 * controls show, whether the next-episode card appears and when the next route is due.
 * filmPlayerContent draws the overlay from those values and writes back into the same state
 * holders through small accessor helpers. leave, playNext, playEpisode, onVersionPicked and
 * disposal each call save before the route changes.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.input.key.type

import androidx.compose.ui.input.key.key

import androidx.compose.ui.input.key.Key

import androidx.compose.ui.input.key.KeyEventType

import kotlinx.coroutines.delay

import androidx.compose.runtime.rememberUpdatedState

import androidx.compose.runtime.DisposableEffect

import androidx.compose.runtime.LaunchedEffect

import androidx.compose.runtime.mutableIntStateOf

import com.zalrizo.desktop.data.cleanTitle

import com.zalrizo.desktop.data.episodeUrl

import com.zalrizo.desktop.data.movieUrl

import com.zalrizo.desktop.data.Cred

import androidx.compose.foundation.layout.BoxScope

import androidx.compose.foundation.border

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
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
import com.zalrizo.desktop.data.Episode
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.SkipIntro
import com.zalrizo.desktop.data.Version
import com.zalrizo.desktop.play.Player

/**
 * Pressable is given the click action and passes its press state to SkipButtonFace, which uses it
 * only to light the ring.
 */
@Composable
private fun SkipButton(forward: Boolean, sec: Int, onClick: () -> Unit) {
    Pressable(onClick) { press -> SkipButtonFace(forward, sec, press) }
}

/**
 * Tapping seeks at once, while dragging only moves a preview fraction and seeks a single time when
 * the drag ends; a cancelled drag seeks nowhere. onUse runs on tap, drag start and each drag step,
 * so the controls stay visible while the bar is in use.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun Timeline(player: Player, dur: Long, onUse: () -> Unit) {
    // Fraction of the timeline being dragged to, or -1 while no drag is in progress
    val drag = remember { mutableFloatStateOf(-1f) }
    // Fraction of the width under the pointer, or -1 while the pointer is outside; it drives the
    // thicker bar and the time label.
    val hover = remember { mutableFloatStateOf(-1f) }
    // BoxWithConstraints exposes maxWidth, which TimelineContent needs to place the hover label in
    // dp.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(28.dp).onPointerEvent(PointerEventType.Move) { updateHover(hover, this, it) }
            .onPointerEvent(PointerEventType.Exit) { clearHover(hover, this, it) }
            .pointerInput(dur) {
                // The pointerInput blocks are keyed on dur because their lambdas capture it; a new
                // duration restarts the detectors with the fresh value.
                detectTapGestures(onTap = {
                    if (dur > 0) {
                        // Seek target is the tap's share of the width times the duration, e.g. a
                        // tap at 300 px on a 600 px bar with dur 3,600,000 ms seeks to 1,800,000
                        // ms; nothing happens while dur is 0.
                        player.seekTo((it.x / this.size.width * dur).toLong())
                        onUse()
                    }
                })
            }
            .pointerInput(dur) {
                // Drag positions are clamped to 0..1 because the pointer may leave the bar;
                // onDragEnd converts the last fraction to milliseconds and then resets it to -1 so
                // the bar returns to showing the real position.
                detectHorizontalDragGestures(
                    onDragStart = { drag.floatValue = (it.x / this.size.width).coerceIn(0f, 1f); onUse() },
                    onDragEnd = { if (dur > 0 && drag.floatValue >= 0f) player.seekTo((drag.floatValue * dur).toLong()); drag.floatValue = -1f },
                    onDragCancel = { drag.floatValue = -1f },
                    onHorizontalDrag = { c, _ -> drag.floatValue = (c.position.x / this.size.width).coerceIn(0f, 1f); onUse() },
                )
            },
    ) { TimelineContent(dur, player, drag, hover, this) }
}



// Draws the next-episode card: the countdown line, the title, the progress bar and the
// play and credits buttons.
@Composable
private fun NextCard(
    next: Route.Play,
    cardFrom: Long,
    total: Long,
    player: Player,
    modifier: Modifier,
    onPlay: () -> Unit,
    onCredits: () -> Unit,
) {
    // Time left on the countdown; the whole span when no start position is known.
    val left =
        if (cardFrom >= 0)
            (cardFrom + total - player.position).coerceAtLeast(0)
        else total

    // The remaining time is counted from cardFrom, the position when the card appeared. For
    // example, cardFrom 100,000, total 10,000 and position 104,000 give 6,000 ms left, shown as "6
    // s" with the bar 40% filled.
    Column(
        modifier
            .width(320.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0xF511141D)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The preview area is itself a play button, so tapping it does the same as "Play now".
        // Whether next.image is blank only changes the gradient colours, and the border turns red
        // while pressed.
        Pressable(
            onPlay,
            content = { press ->
                Box(
                    Modifier.fillMaxWidth().height(180.dp)
                        .background(
                            if (next.image.isNotBlank())
                                Brush.linearGradient(listOf(Color(0x33, 0x36, 0x40), Color(0x10, 0x11, 0x14)))
                            else
                                Brush.linearGradient(listOf(Color(0x73, 0x3A, 0x45), Color(0x20, 0x1E, 0x2A))))
                        .border(2.dp, if (press.lit) Color(0xFF, 0x00, 0x31) else Color.Transparent),
                ) {}
            },
        )
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Integer division truncates, so 6,999 ms left reads as 6 s.
            Label(trf("NEXT EPISODE · %d s", left / 1000), Type.xs.copy(color = Pal.redSoft, fontWeight = FontWeight.ExtraBold))
            // substringAfter returns the whole title when it has no " · ", so titles without a
            // show prefix appear unchanged.
            Label(next.title.substringAfter(" · "), Type.lg)
            Spacer(Modifier.height(10.dp))
            Box(
                Modifier.fillMaxWidth().height(4.dp)
                    .background(Color(0x33FFFFFF), RoundedCornerShape(2.dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill grows as the countdown runs down and is clamped to 0..1 in case the
                // position moves past the span.
                Box(
                    Modifier.fillMaxWidth((1f - left.toFloat() / total).coerceIn(0f, 1f))
                        .height(4.dp)
                        .background(Pal.red, RoundedCornerShape(2.dp)),
                )
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The credits button calls onCredits, which the caller uses to set the credits
                // flag; that turns nearEnd off and removes this card.
                Pill("Play now", onClick = onPlay, primary = true)
                Pill("Watch credits", onClick = onCredits)
            }
        }
    }
}


// guarda progresso; só quando a faixa é a deste filme
private fun save(catchup: Boolean, player: Player, r: Route.Play, session: Session) {
    // The playingKey check stops a position from another stream still on the shared player from
    // being stored under this route. An unknown duration or a position under one second is not
    // saved.
    if (catchup) return                       // catch-up não salva progresso
    val d = player.duration; val pos = player.position
    if (player.playingKey == r.key && d > 0 && pos >= 1000) {     // não salva o 1º segundo
        // Each record carries the position, the duration and the wall-clock save time, together
        // with the route's identity fields.
        session.saveProgress(
            Progress(r.key, r.kind, r.id, r.title, r.image, pos, d, r.ext, System.currentTimeMillis(), r.showId)
        )
    }
}

// ao sair da composição, salva o progresso
private fun DisposableEffectScope.saveOnDispose(
    catchup: Boolean,
    player: Player,
    r: Route.Play,
    session: Session,
): DisposableEffectResult = onDispose { save(catchup, player, r, session) }

// saída: salva, para o vídeo (stop) antes de navegar
private fun leave(player: Player, onFull: (Boolean) -> Unit, session: Session, catchup: Boolean, r: Route.Play) {
    // Save comes before stop so the values it reads are those of the running stream. Fullscreen is
    // dropped before navigating back.
    save(catchup, player, r, session)
    player.stop(); onFull(false); session.back()
}

// "Ao vivo agora": se veio do start-over, volta a ele (restaurando a tela cheia via
// StartOverNow.backFull quando era o caso); senão, sai normalmente.
private fun backToLive(fromStart: Boolean, player: Player, onFull: (Boolean) -> Unit, session: Session, catchup: Boolean, r: Route.Play) {
    // fromStart is only true for catch-up routes, and save returns at once for catch-up, so
    // skipping save on this path loses nothing.
    if (!fromStart) { leave(player, onFull, session, catchup, r); return }
    // The fullscreen flag is read before the key is cleared. Clearing the key makes later routes
    // compute fromStart as false, because FilmPlayer compares StartOverNow.key with the route key.
    val toFull = StartOverNow.full
    StartOverNow.key = null
    player.stop(); if (toFull) StartOverNow.backFull() else onFull(false); session.back()
}

/**
 * Plain accessors for the remembered show info. The value starts from session.showInfos and is
 * filled once loadShowInfo succeeds.
 */
private fun getShow(showState: MutableState<ShowInfo?>): ShowInfo? = showState.value

private fun setShow(showState: MutableState<ShowInfo?>, info: ShowInfo?) {
    showState.value = info
}

// idioma de legenda repassado à próxima rota; null se a legenda já foi escolhida no player
private fun carrySub(player: Player, r: Route.Play): String? {
    // A null result lets the next route fall back to settings.subLang when it starts (see the play
    // call in FilmPlayer). Otherwise the route's original language is passed on.
    return if (player.subsChosen) null else r.subLang
}

/**
 * Does nothing without a next route. Otherwise the current position is saved first, then the next
 * route takes this one's place through session.replace.
 */
internal fun playNext(next: Route.Play?, session: Session, catchup: Boolean, player: Player, r: Route.Play) {
    if (next == null) return
    save(catchup, player, r, session)
    session.replace(next.copy(subLang = carrySub(player, r)))
}

private fun playEpisode(
    r: Route.Play, session: Session, showName: String,
    showState: MutableState<ShowInfo?>, catchup: Boolean, player: Player,
    season: Int, e: Episode,
) {
    // The season is looked up by index, and getOrNull yields null when the index is out of range
    // or the show info has not loaded yet.
    val s = getShow(showState)?.seasons?.getOrNull(season)
    if (s == null || e.id == r.id) return   // nada a trocar (sem temporada / mesmo episódio)
    save(catchup, player, r, session)
    // The show cover is preferred as the new route's image; the current route's image is used when
    // no cover is known.
    session.replace(episodeRoute(session, r.showId, showName, s.first, e, getShow(showState)?.cover ?: r.image)
        .copy(subLang = carrySub(player, r)))
}

/**
 * Accessor pairs over the remembered state holders. They carry no logic and only read or write the
 * holder they are given.
 */
private fun getPane(paneState: MutableState<Pane>): Pane = paneState.value

private fun setPane(paneState: MutableState<Pane>, pane: Pane) {
    paneState.value = pane
}

private fun getShownAt(shownAtState: MutableLongState): Long = shownAtState.longValue

private fun setShownAt(shownAtState: MutableLongState, value: Long) {
    shownAtState.longValue = value
}

/**
 * The tick is written every 500 ms by FilmPlayer's clock loop. Reading it during composition makes
 * the screen recompose on each tick.
 */
private fun getTick(tickState: MutableLongState): Long = tickState.longValue

private fun setTick(tickState: MutableLongState, value: Long) {
    tickState.longValue = value
}

private fun getCredits(creditsState: MutableState<Boolean>): Boolean = creditsState.value

private fun setCredits(creditsState: MutableState<Boolean>, value: Boolean) {
    creditsState.value = value
}

private fun getPicture(pictureState: MutableIntState): Int = pictureState.intValue

private fun setPicture(pictureState: MutableIntState, value: Int) {
    pictureState.intValue = value
}

/**
 * -1 means no countdown is running; otherwise it holds the playback position at which the
 * next-episode card appeared.
 */
private fun getCardFrom(cardFromState: MutableLongState): Long = cardFromState.longValue

private fun setCardFrom(cardFromState: MutableLongState, value: Long) {
    cardFromState.longValue = value
}

/**
 * Once true, SkipIntro.shows receives it and the skip-intro pill is hidden for the rest of this
 * screen.
 */
private fun getIntroUsed(introUsedState: MutableState<Boolean>): Boolean = introUsedState.value

private fun setIntroUsed(introUsedState: MutableState<Boolean>, value: Boolean) {
    introUsedState.value = value
}

// marca a intro como pulada, salta para o alvo calculado e reexibe os controles
private fun doSkipIntro(
    player: Player,
    settings: AppSettings,
    dur: Long,
    introUsedState: MutableState<Boolean>,
    shownAtState: MutableLongState,
) {
    // The flag is set before seeking, so the pill disappears on the next composition whatever the
    // seek does.
    setIntroUsed(introUsedState, true)
    // The jump target comes from SkipIntro.target using the current position, the skip setting and
    // the duration. Resetting shownAt keeps the controls visible for another 3.5 s.
    player.seekTo(SkipIntro.target(player.position, settings.skipIntro, dur)); setShownAt(shownAtState, System.currentTimeMillis())
}

private fun getEscDown(escDownState: MutableState<Boolean>): Boolean = escDownState.value

private fun setEscDown(escDownState: MutableState<Boolean>, value: Boolean) {
    escDownState.value = value
}

// salto relativo de d * skipSec segundos
private fun skip(player: Player, settings: AppSettings, shownAtState: MutableLongState, d: Int) {
    // d is the direction. With skipSec 10 and d = -1 at position 65,000 ms, the seek goes to
    // 55,000 ms; the 1000L keeps the arithmetic in Long.
    player.seekTo(player.position + d * settings.skipSec * 1000L); setShownAt(shownAtState, System.currentTimeMillis())
}

/**
 * Reads the newest key handler from the State that rememberUpdatedState keeps current.
 */
private fun getFilmKeysNow(filmKeysNowState: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean =
    filmKeysNowState.value

// publica os atalhos de teclado do player em PlayerKeys enquanto o efeito estiver ativo
private fun DisposableEffectScope.filmKeysEffect(
    filmKeysNowState: State<(KeyEvent) -> Boolean>,
): DisposableEffectResult {
    // referência estável que sempre delega ao handler mais recente
    val h: (KeyEvent) -> Boolean = { e -> getFilmKeysNow(filmKeysNowState)(e) }
    // Because h reads the State on every call, installing it once still runs the handler from the
    // latest composition, with current values of full and the pane.
    PlayerKeys.handler = h
    // The dispose result receives the same h reference that was installed.
    return ClearKeyHandlerOnDispose(h)
}


// Builds the player's overlay: the controls, the top and bottom bars, the notes and the side panels.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun filmPlayerContent(controls: Boolean, keys: FocusRequester, filmKeys: (KeyEvent) -> Boolean, paneState: MutableState<Pane>, shownAtState: MutableLongState, full: Boolean, onFull: (Boolean) -> Unit, r: Route.Play, session: Session, skipIntro: Boolean, introUsedState: MutableState<Boolean>, settings: AppSettings, dur: Long, nearEnd: Boolean, next: Route.Play?, nextMs: Long, cardFromState: MutableLongState, catchup: Boolean, player: Player, creditsState: MutableState<Boolean>, showName: String, epState: EpisodesState, showState: MutableState<ShowInfo?>, pos: Long, fromStart: Boolean, pictureState: MutableIntState) {
    // Reading the state values here makes this overlay recompose whenever the pane or the show
    // info changes.
    val pane = paneState.value
    val show = showState.value
    // focusRequester with focusable lets onPreviewKeyEvent receive keys once FilmPlayer requests
    // focus. When the controls are hidden and no pane is open, the hover icon becomes a 1×1 fully
    // transparent ARGB image, which hides the mouse pointer.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x33000000))
            .focusRequester(keys)
            .focusable()
            .pointerHoverIcon(if (controls || pane != Pane.None) PointerIcon.Default else PointerIcon(java.awt.Toolkit.getDefaultToolkit().createCustomCursor(java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB), java.awt.Point(0, 0), "none")))
            .onPointerEvent(PointerEventType.Move, onEvent = { pointerMove(shownAtState, this, it) })
            .onPointerEvent(PointerEventType.Scroll, onEvent = { pointerControl(player, paneState, this, it) })
            .onPreviewKeyEvent(filmKeys)
    ) {
        // Video surface: double-click toggles full screen, a single tap closes an open pane.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(full) {
                    // The detector is keyed on full so the double-tap toggle reads the current
                    // fullscreen state. With onDoubleTap set, a single tap is only reported after
                    // the double-tap timeout.
                    detectTapGestures(
                        onDoubleTap = { onFull(!full) },
                        onTap = {
                            shownAtState.longValue = System.currentTimeMillis()
                            if (paneState.value != Pane.None) setPane(paneState, Pane.None) else player.toggle()
                        }
                    )
                }
        )
        // An error box takes precedence over the loading spinner, so a failed stream never shows
        // both.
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
                // Same order as Escape in FilmPlayer's key handler, but without the pane check,
                // since this button sits in the controls.
                RoundIcon("arrow_back") { if (full) onFull(false) else leave(player, onFull, session, catchup, r) }
                Spacer(Modifier.width(12.dp))
                Label("Esc", Type.xs.copy(color = Pal.ink4))
            }
            Column(Modifier.align(Alignment.TopCenter).padding(top = 26.dp).width(900.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Label(
                    if (r.kind == "episode") showName else r.title,
                    Type.lg.copy(fontSize = 24.sp, textAlign = TextAlign.Center)
                )
                // For episodes, the part after " · " in the title is the episode text. Empty parts
                // become null so listOfNotNull drops them; for example, with no episode text, no
                // quality and speed 1.5, meta reads "1.5×".
                val ep = if (r.kind == "episode") r.title.substringAfter(" · ", "").ifEmpty { null } else null
                val q = qualityOf(player.videoWidth, player.videoHeight).ifEmpty { null }
                val speed = if (player.speed != 1f) "${player.speed}×" else null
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
                // Current wall-clock time, refreshed whenever the tick recomposes the screen.
                Label(
                    Times.hm(System.currentTimeMillis()),
                    Type.xl,
                )
                if (dur > 0) {
                    // Remaining time is scaled by the playback speed.
                    val endsAt = System.currentTimeMillis() + ((dur - pos) / player.speed).toLong()
                    Label(trf("Ends at %s", Times.hm(endsAt)), Type.sm.copy(color = Pal.ink2))
                }
            }
            KeepLtr {
                // progressContent receives this BoxScope so it can centre its row in the overlay.
                progressContent(this, settings, player, shownAtState)
            }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(start = 44.dp, end = 44.dp, bottom = 26.dp)
            ) {
                KeepLtr { timelineSlot(player, dur, shownAtState) }
                KeepLtr { positionLabels(player, pos, dur) }
                Spacer(Modifier.height(14.dp))
                Box(Modifier.fillMaxWidth()) {
                    Volume(player, Modifier.align(Alignment.CenterStart))
                    Row(Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Pill("Audio & subtitles", "subs") { setPane(paneState, Pane.Tracks) }
                        // The Episodes pill appears only once show info is known.
                        if (show != null) Pill("Episodes", "episodes") { openEpisodes(r, showState, epState, paneState) }
                        if (next != null) Pill("Next episode", "next", onClick = playNextAction(next, session, catchup, player, r))
                        // fromStart is already true inside this branch, so backToLive always takes
                        // its start-over path here.
                        if (fromStart) Pill("Back to live", "tv", primary = true) { backToLive(fromStart, player, onFull, session, catchup, r) }
                        Pill("More", "more") { setPane(paneState, Pane.More) }
                    }
                    // Same toggle as a double tap on the video.
                    RoundIcon("picture", modifier = Modifier.align(Alignment.CenterEnd), tip = "Full screen") { onFull(!full) }
                }
            }
        }
        // The volume and server notes are placed outside the controls block, so they can appear
        // while the controls are hidden.
        VolumeNote(player, Modifier.align(Alignment.TopCenter).padding(top = 110.dp))
        ServerNote(player, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        // The struggle hint and the reminders are suppressed while any side panel is open.
        if (pane == Pane.None) StruggleHint(player, session, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        // Floating intro skip, raised above the controls while they are shown.
        if (skipIntro) SkipIntroPill(
            Modifier.align(Alignment.BottomEnd).padding(end = 44.dp, bottom = if (controls) 190.dp else 44.dp)
        ) { doSkipIntro(player, settings, dur, introUsedState, shownAtState) }
        if (pane == Pane.None) ReminderHost(session, player, Modifier.align(Alignment.TopEnd).padding(top = 96.dp, end = 28.dp))

        // Auto-advance card near the end, in the same corner as the skip pill.
        if (nearEnd && pane == Pane.None && next != null) NextCard(next, cardFromState.longValue, nextMs, player,
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 44.dp, bottom = if (controls) 190.dp else 44.dp),
            onPlay = { playNext(next, session, catchup, player, r) }
        ) { setCredits(creditsState, true) }
        when (pane) {
            Pane.Tracks -> {
                // A versions panel is offered only for movie routes whose numeric id maps to a
                // known family and version; a non-numeric id is looked up as 0. Every other route
                // gets the plain tracks panel.
                val family = if (r.kind == "movie") session.moviesData?.families?.get(r.id.toIntOrNull() ?: 0) else null
                val version = family?.of(r.id.toIntOrNull() ?: 0)
                if (family != null && version != null) {
                    FilmVersionsPanel(family, version, player, onCopy = { onVersionPicked(session, r, player, catchup, paneState, it) }) { setPane(paneState, Pane.None) }
                } else {
                    TracksPanel(player) { setPane(paneState, Pane.None) }
                }
            }

            Pane.Episodes -> EpisodesPanel(session, show, r, showName, epState, onPlay = { season, episode -> onEpisodePicked(paneState, r, session, showName, showState, catchup, player, season, episode) }) {
                setPane(paneState, Pane.None)
            }

            Pane.More -> SidePanel("More", onClose = { setPane(paneState, Pane.None) }) {
                PlayerPanelRows(player, session, r, catchup, paneState, pictureState)
            }

            // For catch-up, the number before '|' in the route id is reported as a live item; film
            // and episode ids are parsed whole, with 0 when not numeric.
            Pane.Report -> ReportPanel(
                session,
                if (catchup) ReportAbout("live", r.id.substringBefore('|').toIntOrNull() ?: 0, r.title, player.error)
                else ReportAbout(r.kind, r.id.toIntOrNull() ?: 0, r.title, player.error)
            ) { setPane(paneState, Pane.None) }

            Pane.Speed -> SidePanel("Speed", onClose = { setPane(paneState, Pane.None) }) { SpeedRows(player, paneState) }

            Pane.None -> {}
        }
    }
}


// Pointer handlers of the playback screen: a move shows the controls, a scroll adjusts the volume.
private fun pointerMove(shownAtState: MutableLongState, scope: AwaitPointerEventScope, e: PointerEvent) {
    // Any pointer movement restarts the 3.5 s window during which the controls stay visible.
    shownAtState.longValue = System.currentTimeMillis()
}

/**
 * Only the first change's vertical scroll is used. Scrolling up (negative delta) adds 5 and down
 * removes 5, so a level of 40 becomes 45 after one step up.
 */
private fun pointerControl(player: Player, paneState: MutableState<Pane>, scope: AwaitPointerEventScope, e: PointerEvent) {
    // scroll over the video adjusts the volume while no pane is open
    val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
    if (paneState.value == Pane.None && dy != 0f) {
        player.volume = player.level + if (dy < 0f) 5 else -5
    }
}

// The on-screen playback controls: skip back, play or pause, skip forward.
@Composable
private fun progressContent(scope: BoxScope, settings: AppSettings, player: Player, shownAtState: MutableLongState) = with(scope) {
    // The play button is flanked by the skip buttons with 80 dp gaps, centred in the overlay.
    Row(
        Modifier.align(Alignment.Center),
        horizontalArrangement = Arrangement.spacedBy(80.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back and forward share skip and differ only in the direction sign.
        SkipButton(false, settings.skipSec) { skip(player, settings, shownAtState, -1) }
        Pressable(
            {
                player.toggle()
                shownAtState.longValue = System.currentTimeMillis() // keep the controls visible
            },
        ) { p ->
            Box(
                Modifier.size(108.dp)
                    .background(
                        if (p.lit) Color(0x40FFFFFF) else Color(0x24FFFFFF),
                        RoundedCornerShape(50),
                    ),
                contentAlignment = Alignment.Center,
            ) { Icon(if (player.playing) "pause_fill" else "play_fill", 52.dp) }
        }
        SkipButton(true, settings.skipSec) { skip(player, settings, shownAtState, 1) }
    }
}

/** Timeline whose use marks the controls as just shown. */
@Composable
private fun timelineSlot(player: Player, dur: Long, shownAtState: MutableLongState) {
    // Remembered without keys so Timeline gets the same callback on each recomposition. The state
    // holder it writes is itself remembered in FilmPlayer, so the captured object never goes
    // stale.
    val onUse: () -> Unit = remember { { setShownAt(shownAtState, System.currentTimeMillis()) } }
    Timeline(player, dur, onUse)
}

/** Position readout: elapsed time ("Paused ·" prefix while paused) and, when the duration is
 *  known, the remaining time. */
@Composable
private fun positionLabels(player: Player, pos: Long, dur: Long) {
    // The elapsed label takes weight(1f), which pushes the remaining time to the right edge. Both
    // labels recompose with pos on each tick.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Label(
            (if (!player.playing) tr("Paused") + " · " else "") + hhmm(pos),
            Type.md.copy(color = Pal.ink2), Modifier.weight(1f),
        )
        if (dur > 0) {
            // Remaining time is shown only when the duration is known.
            Label("−" + hhmm(dur - pos), Type.md.copy(color = Pal.ink2))
        }
    }
}

/** Opens the episodes pane on the current episode's season and row. */
private fun openEpisodes(
    r: Route.Play,
    showState: MutableState<ShowInfo?>,
    epState: EpisodesState,
    paneState: MutableState<Pane>,
) {
    // episodesStart gives the season and row to start from. The moved counter is reset so the
    // panel opens at that position rather than where it was last scrolled.
    val (s, ro) = episodesStart(showState.value, r.id)
    epState.season = s
    epState.row = ro
    epState.moved = 0
    setPane(paneState, Pane.Episodes)
}

/** The user picked a version: save the position, close the pane and replace the route with the
 *  picked movie, resuming at the current position and carrying the subtitle choice. The movie's
 *  icon and extension are used when known, else the current route's. */
private fun onVersionPicked(
    session: Session,
    r: Route.Play,
    player: Player,
    catchup: Boolean,
    paneState: MutableState<Pane>,
    v: Version,
) {
    // The movie is looked up to take its icon and extension; an empty icon or an unknown movie
    // falls back to the current route's values.
    val movies = session.movies
    val m = movies?.byId(v.item.id)
    save(catchup, player, r, session)
    setPane(paneState, Pane.None)
    // The new key is "m" plus the item id, and resumeMs carries the current position so the other
    // version continues from the same point.
    val moved = r.copy(
        key = "m" + v.item.id, id = v.item.id.toString(), image = m?.icon?.ifEmpty { null } ?: r.image,
        ext = m?.ext ?: r.ext, resumeMs = player.position, subLang = carrySub(player, r),
    )
    session.replace(moved)
}

/**
 * The pane is closed first, even when playEpisode finds nothing to change.
 */
private fun onEpisodePicked(
    paneState: MutableState<Pane>,
    r: Route.Play,
    session: Session,
    showName: String,
    showState: MutableState<ShowInfo?>,
    catchup: Boolean,
    player: Player,
    season: Int,
    ep: Episode,
) {
    setPane(paneState, Pane.None)
    playEpisode(r, session, showName, showState, catchup, player, season, ep)
}


/** The playback speeds offered in the speed pane. */
private val SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

/**
 * The delegated vars write straight through to the caller's state holders, so setting pane here
 * closes or switches the overlay's panel.
 */
@Composable
private fun PlayerPanelRows(
    player: Player, session: Session, r: Route.Play, catchup: Boolean,
    paneState: MutableState<Pane>, pictureState: MutableIntState,
) {
    var pane by paneState
    var picture by pictureState
    // Seeks to the beginning and closes the panel.
    PanelRow("Start over") { player.seekTo(0); pane = Pane.None }
    PanelRow("Speed", if (player.speed == 1f) tr("Normal") else "${player.speed}\u00d7") {
        pane = Pane.Speed
    }
    // Picture size cycles through the three modes and is saved to the session settings.
    PanelRow("Picture size", tr(PICTURES[picture].first)) {
        // Picture mode cycles 0, 1, 2 and back to 0. The new value is saved to the settings, and
        // FilmPlayer's effect keyed on it applies the mode to the player.
        picture = (picture + 1) % 3
        session.updateSettings { it.copy(picture = picture) }
    }
    // Shows the server in use and the one it will try next, if the line has another.
    val other = session.otherServer()
    PanelRow("Change server",
        other?.let { trf("In use: %s \u00b7 try %s", tr(session.serverName), tr(it)) }
            ?: tr("No other server for this line")) {
        // The panel closes only when the player reports that it switched to another server;
        // otherwise it stays open.
        if (player.tryOtherServer()) pane = Pane.None
    }
    PanelRow("Report a problem",
        tr(if (r.kind == "episode") "About this episode" else if (catchup) "About this channel" else "About this film")) {
        pane = Pane.Report
    }
}

/**
 * One row per speed in SPEEDS; the current one is marked by exact float equality. Picking a row
 * sets the speed and closes the panel.
 */
@Composable
private fun SpeedRows(player: Player, paneState: MutableState<Pane>) {
    var pane by paneState
    SPEEDS.forEach { s ->
        PanelRow(if (s == 1f) tr("Normal") else "${s}\u00d7", selected = player.speed == s) {
            player.changeSpeed(s); pane = Pane.None
        }
    }
}

/** The replay / fast-forward rings — circular so a glyph sits centred, and lit whole. */
@Composable
private fun SkipButtonFace(forward: Boolean, sec: Int, p: Press) {
    // The seconds label is padded 4 dp from the top so it sits inside the ring glyph, and the ring
    // lights while pressed.
    Box(
        Modifier.size(84.dp)
            .background(if (p.lit) Color(0x33FFFFFF) else Color.Transparent, RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(if (forward) "forward" else "replay", 58.dp)
        Label(
            "$sec", Type.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
            Modifier.padding(top = 4.dp),
        )
    }
}


// Timeline helpers: the pointer handlers, the drawing of the progress bar,
// and the composable content that places the time label.

private fun updateHover(hoverState: MutableFloatState, scope: AwaitPointerEventScope, event: PointerEvent) {
    // The fraction is clamped so positions just outside the bar still map to 0..1.
    val x = event.changes.first().position.x
    hoverState.floatValue = (x / scope.size.width).coerceIn(0f, 1f)
}

/**
 * Setting -1 turns off the hover label and the thicker bar.
 */
private fun clearHover(hoverState: MutableFloatState, scope: AwaitPointerEventScope, event: PointerEvent) {
    hoverState.floatValue = -1f
}

/**
 * The track and the knob grow (8 vs 6 px, and radius 11 vs 8) while hovering or dragging. The red
 * fill covers width × f, and the knob sits at the fill's end.
 */
private fun drawTimelineCanvas(f: Float, hoverState: MutableFloatState, dragState: MutableFloatState, drawScope: DrawScope) {
    val cy = drawScope.size.height / 2
    val h = if (hoverState.floatValue >= 0f || dragState.floatValue >= 0f) 8f else 6f
    drawScope.drawRoundRect(color = Color(0x4DFFFFFF), topLeft = Offset(0f, cy - h / 2), size = Size(drawScope.size.width, h), cornerRadius = CornerRadius(h / 2))
    drawScope.drawRoundRect(color = Pal.red, topLeft = Offset(0f, cy - h / 2), size = Size(drawScope.size.width * f, h), cornerRadius = CornerRadius(h / 2))
    val r = if (dragState.floatValue >= 0f || hoverState.floatValue >= 0f) 11f else 8f
    drawScope.drawCircle(color = Pal.red, radius = r, center = Offset(drawScope.size.width * f, cy))
}

/**
 * The drawn fraction prefers an active drag, then the real position, and is 0 while the duration
 * is unknown.
 */
@Composable
private fun TimelineContent(dur: Long, player: Player, dragState: MutableFloatState, hoverState: MutableFloatState, boxScope: BoxWithConstraintsScope) {
    val f = when {
        dragState.floatValue >= 0f -> dragState.floatValue
        dur > 0 -> (player.position.toFloat() / dur).coerceIn(0f, 1f)
        else -> 0f
    }
    // The draw block is rebuilt only when f changes. Hover and drag are read inside it during
    // drawing, so changes to them still trigger a redraw.
    Canvas(modifier = Modifier.fillMaxSize(), onDraw = remember(f) { { drawTimelineCanvas(f, hoverState, dragState, this) } })
    // The time label follows the drag when there is one, otherwise the hover point.
    val pf = if (dragState.floatValue >= 0f) dragState.floatValue else hoverState.floatValue
    if (pf >= 0f && dur > 0) {
        val label = hhmm((pf * dur).toLong())
        // The 60 dp label is centred on the pointer and clamped to the bar. With maxWidth 800 dp
        // and pf 0.99, the 762 dp offset is clamped to 740 dp; y = -30 dp lifts it above the bar.
        Label(label, Type.sm.copy(color = Pal.white), modifier = Modifier.offset(x = (boxScope.maxWidth * pf - 30.dp).coerceIn(0.dp, boxScope.maxWidth - 60.dp), y = (-30).dp).background(Color(0xE6000000), RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 3.dp))
    }
}



/** The episode after the one [r] plays, in the show's season order, as a route; null at the last one. */
private fun nextEpisode(session: Session, show: ShowInfo?, r: Route.Play, showName: String, image: String): Route.Play? {
    // Seasons are flattened into (label, episode) pairs in order, so the last episode of a season
    // is followed by the first episode of the next.
    val all = show?.seasons.orEmpty().flatMap { (label, eps) -> eps.map { label to it } }
    val at = all.indexOfFirst { it.second.id == r.id }
    // An episode not found in the show info gives no next route, and so does the last episode
    // overall.
    if (at < 0) return null
    val (label, e) = all.getOrNull(at + 1) ?: return null
    return episodeRoute(session, r.showId, showName, label, e, image)
}

/** The stream URL that a film route plays. */
private fun filmUrl(c: Cred, r: Route.Play): String? = when (r.kind) {
    "movie" -> c.movieUrl(r.id.toIntOrNull() ?: 0, r.ext)
    "episode" -> c.episodeUrl(r.id, r.ext)
    "catchup" -> catchupUrlOf(c, r.id)
    else -> null
}

/**
 * The film player: starts [r] on [player], draws the video and the overlay (filmPlayerContent),
 * hands on to the next episode near the end, and saves the position on leave.
 */
@Composable
fun FilmPlayer(session: Session, player: Player, r: Route.Play, full: Boolean, onFull: (Boolean) -> Unit) {
    // The settings are read once per composition and captured by the effects and handlers below.
    val settings = session.settings
    val catchup = r.kind == "catchup"
    // Offered only when this route was opened by "start over" on a live channel.
    val fromStart = catchup && StartOverNow.key == r.key
    // All screen state is created with remember, so it survives recompositions but not leaving
    // this composable.
    val paneState = remember { mutableStateOf(Pane.None) }
    val shownAtState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val tickState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val creditsState = remember { mutableStateOf(false) }
    val pictureState = remember { mutableIntStateOf(settings.picture) }
    val cardFromState = remember { mutableLongStateOf(-1L) }
    val introUsedState = remember { mutableStateOf(false) }
    // Starts from the session cache and is filled later by the stream effect when missing.
    val showState = remember { mutableStateOf(if (r.showId > 0) session.showInfos[r.showId] else null) }
    val epState = remember { EpisodesState(0, -1) }
    val keys = remember { FocusRequester() }

    // Restarts whenever the route key changes. Without credentials, or for an unknown route kind,
    // nothing is played.
    LaunchedEffect(r.key) {
        val c = session.cred ?: return@LaunchedEffect
        val url = filmUrl(c, r) ?: return@LaunchedEffect
        // Catch-up gets a timeshift holding the programme length and a builder that returns the
        // stream URL for an offset m.
        val shift = if (catchup) Player.Shift(catchupLengthMs(r.id)) { m -> catchupUrlOf(c, r.id, m) } else null
        // A subtitle language carried on the route wins over the setting; carrySub sets it to null
        // after an in-player choice.
        player.play(r.key, url, r.resumeMs, subLang = r.subLang ?: settings.subLang, audioLang = settings.audioLang, timeshift = shift)
        // Show info is loaded only when missing. A failure leaves it null, and a success is also
        // cached in session.showInfos for later routes.
        if (r.showId > 0 && getShow(showState) == null) {
            setShow(showState, runCatching { loadShowInfo(c, r) }.getOrNull()?.also { session.showInfos[r.showId] = it })
        }
    }
    // Keyed on r.key, so the old route's progress is saved both when the screen goes away and when
    // the route changes.
    DisposableEffect(r.key) { saveOnDispose(catchup, player, r, session) }
    // Focus is requested once so the preview key handler works at once; any failure is ignored.
    LaunchedEffect(Unit) { runCatching { keys.requestFocus() } }
    // Reapplies the picture mode to the player whenever it changes.
    LaunchedEffect(getPicture(pictureState)) { player.picture(getPicture(pictureState)) }
    // The clock that hides the controls and runs the next-episode countdown.
    LaunchedEffect(Unit) { while (true) { delay(500); setTick(tickState, System.currentTimeMillis()) } }

    // Reading the tick ties this composition to the 500 ms clock, so the time-based values below
    // are recomputed on each tick.
    val now = getTick(tickState)
    val pos = player.position
    val dur = player.duration
    val pane = getPane(paneState)
    // The controls stay up while a pane is open or playback is paused, and otherwise for 3.5 s
    // after the last activity. Since now only moves every 500 ms, hiding can come up to half a
    // second late.
    val controls = pane != Pane.None || !player.playing || now - getShownAt(shownAtState) < 3500
    val show = getShow(showState)
    // Falls back to the part of the route title before " · " when no show info is known.
    val showName = show?.name?.let(::cleanTitle) ?: r.title.substringBefore(" · ")
    // A next route set on the route itself takes precedence over the one derived from the show's
    // seasons.
    val next = r.next ?: nextEpisode(session, show, r, showName, show?.cover ?: r.image)
    val nextMs = settings.nextSec * 1000L
    // With nextSec 10, nextMs is 10,000. For dur 2,700,000 and pos 2,690,500, 9,500 ms remain, so
    // nearEnd is true unless auto-next is off or credits were chosen.
    val nearEnd = settings.autoNext && !getCredits(creditsState) && dur > 0 && dur - pos <= nextMs
    val skipIntro = SkipIntro.shows(r.kind, pos, settings.skipIntro, getIntroUsed(introUsedState))
    // When nearEnd turns on, the position at that moment becomes the countdown start; it is reset
    // to -1 when nearEnd turns off.
    LaunchedEffect(nearEnd) { setCardFrom(cardFromState, if (nearEnd) player.position else -1L) }
    // The countdown ran out, or this film ended (not the one before, until this one starts): the next
    // episode plays, else the player is left.
    val cardFrom = getCardFrom(cardFromState)
    // The countdown is due once the position is nextMs past cardFrom; e.g. cardFrom 2,690,000
    // makes it due at 2,700,000. The ended clause counts only when the player's key is this
    // route's, so an ended flag from the previous stream does not trigger it.
    val due = (nearEnd && next != null && cardFrom >= 0 && pos >= cardFrom + nextMs) || (player.ended && player.playingKey == r.key)
    // Keyed on due, so the action runs once each time due turns true.
    LaunchedEffect(due) {
        if (!due) return@LaunchedEffect
        // After choosing credits, the next episode is never started; the player is left only once
        // playback has ended.
        if (next != null && !getCredits(creditsState)) playNext(next, session, catchup, player, r)
        else if (player.ended) leave(player, onFull, session, catchup, r)
    }

    // Only key-down events are handled. Other event types and unlisted keys return false so they
    // pass on to other handlers.
    val filmKeys: (KeyEvent) -> Boolean = { e ->
        if (e.type != KeyEventType.KeyDown) false else when {
            e.key == Key.Spacebar -> { player.toggle(); setShownAt(shownAtState, System.currentTimeMillis()); true }
            e.key == Key.DirectionLeft -> { skip(player, settings, shownAtState, -1); true }
            e.key == Key.DirectionRight -> { skip(player, settings, shownAtState, 1); true }
            e.key == Key.DirectionUp -> { player.volume = player.level + 5; true }
            e.key == Key.DirectionDown -> { player.volume = player.level - 5; true }
            e.key == Key.Escape -> {
                // Escape first closes an open pane, then leaves fullscreen, and only then leaves
                // the player.
                if (getPane(paneState) != Pane.None) setPane(paneState, Pane.None)
                else if (full) onFull(false) else leave(player, onFull, session, catchup, r)
                true
            }
            e.isFullScreenKey() -> { onFull(!full); true }
            else -> false
        }
    }
    // Keeps the newest handler available to the once-installed PlayerKeys delegate.
    val filmKeysNow = rememberUpdatedState(filmKeys)
    DisposableEffect(Unit) { filmKeysEffect(filmKeysNow) }

    // The video surface sits under the overlay and receives the current picture mode so both
    // change together.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        VideoSurface(player, Modifier.fillMaxSize(), getPicture(pictureState))
        VideoLayer { filmPlayerContent(controls, keys, filmKeys, paneState, shownAtState, full, onFull, r, session, skipIntro,
            introUsedState, settings, dur, nearEnd, next, nextMs, cardFromState, catchup, player, creditsState,
            showName, epState, showState, pos, fromStart, pictureState) }
    }
}
