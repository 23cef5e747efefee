/*
 * Wraps save in a DisposableEffectResult, so the effect's teardown passes save the catchup flag,
 * player, route and session captured when the effect was set up.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player

/** Saves the watch point when the player leaves composition. */
internal fun FilmPlayerSaveOnDispose(
    catchup: Boolean,
    player: Player,
    r: Route.Play,
    session: Session,
): DisposableEffectResult =
    object : DisposableEffectResult {
        override fun dispose() {
            save(catchup, player, r, session)
        }
    }
