package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player

import kotlinx.coroutines.flow.FlowCollector

// For each emitted key, hands the session's devices a callback that stops the player and
// leaves the current Play route when one is on top of the stack.
class ShellSessionCollector(private val session: Session, private val player: Player) : FlowCollector<String> {
    override suspend fun emit(k: String) {
        session.devices.playing(k) {
            player.stop()
            // Checks the top of the stack before going back, so a key arriving with no Play route
            // on top only stops the player and leaves navigation untouched.
            if (session.stack.lastOrNull() is Route.Play) session.back()
        }
    }
}
