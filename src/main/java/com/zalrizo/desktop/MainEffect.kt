package com.zalrizo.desktop

import androidx.compose.runtime.snapshotFlow

import com.zalrizo.desktop.data.Crash
import com.zalrizo.desktop.data.PatchUpdate
import com.zalrizo.desktop.data.Xtream
import com.zalrizo.desktop.play.Player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Wires the session to the player and starts the main window's background jobs.
 */
internal fun CoroutineScope.mainEffect(session: Session, player: Player, probe: Boolean) {
    session.isPlaying = { player.playing }
    // The player hands failover decisions to the session, passing the viewer along.
    player.failover = { u, viewer -> session.failover(u, viewer) }
    // Restore happens before savePlayed is set, so the restored value is not written straight back
    // to the prefs.
    player.restorePlayed(session.prefs.lastPlayed)
    player.savePlayed = { session.prefs.lastPlayed = it }
    // Returns null when there is no credential or the line lookup yields null; otherwise active
    // and maximum connection counts.
    player.lineUse = { session.cred?.let { Xtream.lineUse(it) }?.let { it.active to it.max } }
    // Push the night setting to the player whenever it changes.
    launch { snapshotFlow { session.settings.night }.collect { player.night = it } }
    // Starts only after the player callbacks above are set, so anything the session triggers on
    // start can already reach the player.
    session.start()
    // Send pending crash reports after a short delay; failures are ignored.
    launch { delay(5000); runCatching { Crash.sendPending(session.prefs.token) } }
    // Re-sync the clock every ten minutes.
    launch { while (true) { delay(600_000); WinClock.sync() } }
    // Check every 500 ms whether another instance has asked this one for something.
    launch { while (true) { delay(500); OneApp.checkAsked() } }
    // Background updates are skipped in probe mode.
    if (!probe) PatchUpdate.startBackground { player.playing }
    // player watchdog; polls on the IO dispatcher every 250 ms.
    launch(Dispatchers.IO) { while (true) { runCatching { player.poll() }.onFailure { Log.w("player", "watchdog: ${it.message}") }; delay(250) } }
}
