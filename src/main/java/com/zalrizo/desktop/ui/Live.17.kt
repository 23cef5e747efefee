package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.play.Player

// Tunes to the channel whose number was typed, then clears the typed text.
private fun tuneTyped(
    playing: Channel?,
    session: Session,
    player: Player,
    typed: MutableState<String>,
    previous: MutableState<Channel?>,
    shownAtMs: MutableLongState,
) {
    val number = typedText(typed).toIntOrNull()
    // Typed text is cleared even when the number is invalid or matches no channel.
    setTypedText(typed, "")
    if (number == null) return

    val target = session.liveData?.everything?.firstOrNull { it.num == number } ?: return
    setPrev(previous, playing)
    // Stay in the current list if it holds the channel, else use all live channels, numbered ones first.
    val groupList = LiveNow.list.takeIf { al -> al.any { it.id == target.id } }
        ?: (session.liveData?.all ?: emptyList()).sortedWith(
            compareBy({ it.num <= 0 }, { it.num })
        )
    watchChannel(session, player, target, groupList)
    setShownAt(shownAtMs, System.currentTimeMillis())
}

// Moves by delta channels through the current list, wrapping around at either end.
private fun zap(
    playing: Channel?,
    session: Session,
    player: Player,
    previous: MutableState<Channel?>,
    shownAtMs: MutableLongState,
    delta: Int,
) {
    val list = LiveNow.list
    val idx = list.indexOfFirst { it.id == playing?.id }
    // Does nothing when the playing channel is not in the list.
    if (list.isEmpty() || idx < 0) return
    // Adding size keeps the index non-negative when delta is negative, e.g. idx 0, delta -1, size
    // 5 gives 4.
    val target = list[((idx + delta) + list.size) % list.size]
    setPrev(previous, playing)
    watchChannel(session, player, target, list)
    setShownAt(shownAtMs, System.currentTimeMillis())
}

private fun keyHandler(liveKeysNow: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean = liveKeysNow.value

// Routes player keys to the latest live-screen handler while the effect is active.
private fun DisposableEffectScope.keysEffect(liveKeysNow: State<(KeyEvent) -> Boolean>): DisposableEffectResult {
    // Reads liveKeysNow on every key, so the latest handler runs without reinstalling.
    val h: (KeyEvent) -> Boolean = { keyHandler(liveKeysNow)(it) }
    PlayerKeys.handler = h
    return onDispose {
        // Clear only if the handler is still this one, because a newer effect may already have
        // installed its own before this dispose runs.
        if (PlayerKeys.handler === h) PlayerKeys.handler = null
    }
}
