package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.Episode
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.SkipIntro
import com.zalrizo.desktop.play.Player

// guarda progresso; só quando a faixa é a deste filme
private fun save(catchup: Boolean, player: Player, r: Route.Play, session: Session) {
    if (catchup) return                       // catch-up não salva progresso
    val d = player.duration; val pos = player.position
    if (player.playingKey == r.key && d > 0 && pos >= 1000) {     // não salva o 1º segundo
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
    save(catchup, player, r, session)
    player.stop(); onFull(false); session.back()
}

// "Ao vivo agora": se veio do start-over, volta a ele (restaurando a tela cheia via
// StartOverNow.backFull quando era o caso); senão, sai normalmente.
private fun backToLive(fromStart: Boolean, player: Player, onFull: (Boolean) -> Unit, session: Session, catchup: Boolean, r: Route.Play) {
    if (!fromStart) { leave(player, onFull, session, catchup, r); return }
    val toFull = StartOverNow.full
    StartOverNow.key = null
    player.stop(); if (toFull) StartOverNow.backFull() else onFull(false); session.back()
}

private fun getShow(showDelegate: MutableState<ShowInfo?>): ShowInfo? = showDelegate.value

private fun setShow(showDelegate: MutableState<ShowInfo?>, info: ShowInfo?) {
    showDelegate.value = info
}

// idioma de legenda repassado à próxima rota; null se a legenda já foi escolhida no player
private fun carrySub(player: Player, r: Route.Play): String? {
    return if (player.subsChosen) null else r.subLang
}

private fun playNext(next: Route.Play?, session: Session, catchup: Boolean, player: Player, r: Route.Play) {
    if (next == null) return
    save(catchup, player, r, session)
    session.replace(next.copy(subLang = carrySub(player, r)))
}

private fun playEpisode(
    r: Route.Play, session: Session, showName: String,
    showDelegate: MutableState<ShowInfo?>, catchup: Boolean, player: Player,
    season: Int, e: Episode,
) {
    val s = getShow(showDelegate)?.seasons?.getOrNull(season)
    if (s == null || e.id == r.id) return   // nada a trocar (sem temporada / mesmo episódio)
    save(catchup, player, r, session)
    session.replace(episodeRoute(session, r.showId, showName, s.first, e, getShow(showDelegate)?.cover ?: r.image)
        .copy(subLang = carrySub(player, r)))
}

private fun getPane(paneDelegate: MutableState<Pane>): Pane = paneDelegate.value

private fun setPane(paneDelegate: MutableState<Pane>, pane: Pane) {
    paneDelegate.value = pane
}

private fun getShownAt(shownAtDelegate: MutableLongState): Long = shownAtDelegate.longValue

private fun setShownAt(shownAtDelegate: MutableLongState, value: Long) {
    shownAtDelegate.longValue = value
}

private fun getTick(tickDelegate: MutableLongState): Long = tickDelegate.longValue

private fun setTick(tickDelegate: MutableLongState, value: Long) {
    tickDelegate.longValue = value
}

private fun getCredits(creditsDelegate: MutableState<Boolean>): Boolean = creditsDelegate.value

private fun setCredits(creditsDelegate: MutableState<Boolean>, z: Boolean) {
    creditsDelegate.value = z
}

private fun getPicture(pictureDelegate: MutableIntState): Int = pictureDelegate.intValue

private fun setPicture(pictureDelegate: MutableIntState, value: Int) {
    pictureDelegate.intValue = value
}

private fun getCardFrom(cardFromDelegate: MutableLongState): Long = cardFromDelegate.longValue

private fun setCardFrom(cardFromDelegate: MutableLongState, value: Long) {
    cardFromDelegate.longValue = value
}

private fun getIntroUsed(introUsedDelegate: MutableState<Boolean>): Boolean = introUsedDelegate.value

private fun setIntroUsed(introUsedDelegate: MutableState<Boolean>, z: Boolean) {
    introUsedDelegate.value = z
}

// marca a intro como pulada, salta para o alvo calculado e reexibe os controles
private fun doSkipIntro(
    player: Player,
    settings: AppSettings,
    dur: Long,
    introUsedDelegate: MutableState<Boolean>,
    shownAtDelegate: MutableLongState,
) {
    setIntroUsed(introUsedDelegate, true)
    player.seekTo(SkipIntro.target(player.position, settings.skipIntro, dur)); setShownAt(shownAtDelegate, System.currentTimeMillis())
}

private fun getEscDown(escDownDelegate: MutableState<Boolean>): Boolean = escDownDelegate.value

private fun setEscDown(escDownDelegate: MutableState<Boolean>, z: Boolean) {
    escDownDelegate.value = z
}

// salto relativo de d * skipSec segundos
private fun skip(player: Player, settings: AppSettings, shownAtDelegate: MutableLongState, d: Int) {
    player.seekTo(player.position + d * settings.skipSec * 1000L); setShownAt(shownAtDelegate, System.currentTimeMillis())
}

private fun getFilmKeysNow(filmKeysNowDelegate: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean =
    filmKeysNowDelegate.value

// publica os atalhos de teclado do player em PlayerKeys enquanto o efeito estiver ativo
private fun DisposableEffectScope.filmKeysEffect(
    filmKeysNowDelegate: State<(KeyEvent) -> Boolean>,
): DisposableEffectResult {
    // referência estável que sempre delega ao handler mais recente
    val h: (KeyEvent) -> Boolean = { e -> getFilmKeysNow(filmKeysNowDelegate)(e) }
    PlayerKeys.handler = h
    return onDispose { if (PlayerKeys.handler === h) PlayerKeys.handler = null }
}
