package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session

// This file shows part of a larger set of top-level functions in the ui package. This part holds
// the shell's route content and handlers, and the actions of the adult-content PIN prompt.
// Members used here that are declared in other parts:
//   private fun setFullLive(fullLive: MutableState<Boolean>, z: Boolean)
//   private fun setFullFilm(fullFilm: MutableState<Boolean>, z: Boolean)
//   private fun go(session: Session, tab: MutableState<Tab>, t: Tab)

@Composable
private fun shellRouteContent(
    top: Route,
    session: Session,
) {
    // Other routes render nothing here.
    when (top) {
        is Route.Movie -> CineMoviePage(session, top.id)
        is Route.Show -> CineShowPage(session, top.id)
        else -> {}
    }
}

private fun selectTab(
    session: Session,
    tab: MutableState<Tab>,
    it: Tab,
) {
    // Changing tabs always drops any browse pin.
    session.browsePin = null
    go(session, tab, it)
}

private fun onFullFilmChange(
    fullFilm: MutableState<Boolean>,
    it: Boolean,
) {
    setFullFilm(fullFilm, it)
}

// Replays the route from its start in full-screen film mode, leaving live full-screen.
private fun startOver(
    session: Session,
    fullFilm: MutableState<Boolean>,
    fullLive: MutableState<Boolean>,
    route: Route.Play,
) {
    // These are set before the route opens, so they are already in place when open() runs.
    StartOverNow.key = route.key
    StartOverNow.full = true
    setFullFilm(fullFilm, true)
    setFullLive(fullLive, false)
    session.open(route)
}

private fun adultNo(session: Session) {
    session.adultAsk = null
}

private fun adultYes(
    session: Session,
    then: () -> Unit,
    pin: MutableState<String>,
    wrong: MutableState<Boolean>,
) {
    if (session.unlockAdult(pin.value)) {
        session.adultAsk = null
        // The prompt is closed first; the follow-up action runs only after a successful unlock.
        then()
    } else {
        wrong.value = true
        // A failed unlock empties the field for a fresh try, while the wrong flag stays set until
        // the next edit clears it.
        pin.value = ""
    }
}

private fun onPinChange(
    pin: MutableState<String>,
    wrong: MutableState<Boolean>,
    it: String,
) {
    // Digits only, at most six
    pin.value = it.filter { c -> c.isDigit() }.take(6)
    wrong.value = false
}
