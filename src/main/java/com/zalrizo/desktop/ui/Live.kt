package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Log
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.copyLabel
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

private const val RECENT = "*recent"
private const val ALL = "*all"
private const val FAVS = "*fav"

private const val CATCHUP = "*catchup"

// ─── A live channel row ──────────────────────────────────────────────
private val CARD_H = 100.dp
private val CARD = RoundedCornerShape(16.dp)

private const val ADULT = "*adult"

/**
 * Keeps the guides of the visible rows' copies loaded while the list is at rest,
 * refreshing them every minute.
 */
suspend fun keepRowGuides(session: Session, st: LazyListState, list: List<Channel>) {
    snapshotFlow {
        Triple(
            st.isScrollInProgress,
            st.layoutInfo.visibleItemsInfo.map { it.index },
            LocalGuide.version,
        )
    }.collectLatest { (moving, idx, _) ->
        if (moving) return@collectLatest
        delay(400)
        while (true) {
            // Waits for every launched load before the minute delay starts.
            coroutineScope {
                for (i in idx) {
                    var ch = list.getOrNull(i) ?: continue
                    // Only ids from 0 to 999_999 are handled here.
                    if (ch.id < 0 || ch.id >= 1_000_000) continue
                    val copies = session.liveData?.family(ch.id)?.copies ?: listOf(ch)
                    // Rows whose family has one copy or none are skipped.
                    if (copies.size <= 1) continue
                    launch { copies.forEach { LocalGuide.ensure(it) } }
                }
            }
            delay(60_000)
        }
    }
}

/** The current minute since the epoch, updated on each minute boundary. */
@Composable
fun rememberMinute(): Long {
    val minute = remember { mutableLongStateOf(System.currentTimeMillis() / 60_000) }
    LaunchedEffect(Unit) {
        while (true) {
            // Waits only until the next minute boundary; at 12_345 ms into a minute it sleeps
            // 47_655 ms, so the value turns over on the minute.
            delay(60_000 - System.currentTimeMillis() % 60_000)
            minute.longValue = System.currentTimeMillis() / 60_000
        }
    }
    return minute.longValue
}

fun guideFile(session: Session, id: Int): List<Epg>? {
    // An id with neither family nor channel gives an empty list.
    val copies = session.liveData?.family(id)?.copies ?: listOfNotNull(session.live?.byId(id))
    return LocalGuide.of(copies)
}

/** Whether any copy of the channel's family has a guide. */
fun hasGuide(session: Session, c: Channel): Boolean {
    val copies = session.liveData?.family(c.id)?.copies ?: listOf(c)
    return LocalGuide.has(copies)
}

// ─── Duplicates ──────────────────────────────────────────────────────

@Composable
fun CopyWatch(session: Session, player: Player) {
    // Keyed on player: onDispose cancels the subscription and restores mouse clicks whenever the
    // player changes or this leaves composition.
    DisposableEffect(player) {
        val sub =
            player.clickSuppresses.onEach {
                session.backend.releaseMouseClicks()
            }.launchIn(CoroutineScope(Dispatchers.Main))

        onDispose {
            sub.cancel()
            session.backend.restoreMouseClicks()
        }
    }

    val playingKey = player.playingKey
    LaunchedEffect(playingKey) {
        val key = player.playingKey ?: return@LaunchedEffect
        if (!key.startsWith("l")) return@LaunchedEffect
        // A key such as "l42" gives id 42; other keys are ignored.
        val id = key.removePrefix("l").toIntOrNull() ?: return@LaunchedEffect
        // Loading is not playing: wait for the player to be ready before counting the copy
        // as good, and switch to another copy once if this one fails to start.
        while (true) {
            // Stops as soon as another key is playing, so a stale attempt never counts or switches
            // copies.
            if (player.playingKey != key) return@LaunchedEffect
            delay(500)
            if (player.ready) break
            // A failure is counted only while busyScreens is zero.
            if (player.error != null && player.busyScreens == 0) {
                CopyStats.failed(id)
                val next = CopyPick.next(session, id) ?: return@LaunchedEffect
                Log.i("copies", "$id did not start: copy ${next.id} instead")
                CopyPick.say(trf("This copy did not start. Playing the %s copy instead.", tr(copyLabel(next))))
                watchChannel(session, player, next, true)
                return@LaunchedEffect
            }
        }
        // Count the copy as played only if it is still on and showing video.
        delay(2000)
        if (player.playingKey == key && player.videoHeight > 0) CopyStats.played(id, player.videoHeight)
    }
}
