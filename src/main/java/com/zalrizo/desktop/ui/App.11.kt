package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Movie
import com.zalrizo.desktop.play.Player

private fun homeSelect(
    session: Session,
    tabState: MutableState<Tab>,
): (Movie) -> Unit {
    // A page is pushed only when movieRoute gives a route, but the tab is reset to Home either
    // way.
    return { m -> if (movieRoute(m) != null) session.push(movieRoute(m)!!); tabState.value = Tab.Home }
}

private fun myListSelect(
    session: Session,
    tabState: MutableState<Tab>,
): (Movie) -> Unit {
    // Route.Local is put in place before the movie route is pushed, so the movie page sits
    // directly on Route.Local. The tab switches to Favourites even when the movie has no route.
    return { m -> if (movieRoute(m) != null) { session.replace(Route.Local); session.push(movieRoute(m)!!) }; tabState.value = Tab.Favourites }
}

private fun helpSelect(
    session: Session,
    tabState: MutableState<Tab>,
): (Tab) -> Unit {
    // The session is cleared after the tab changes, so no drill-down page stays open over the
    // chosen tab.
    return { dest -> tabState.value = dest; session.clear() }
}

/**
 * The shell body: the selected root tab, any open drill-down page on top of it,
 * the top navigation, the hover card host and the refresh note.
 */
@Composable
private fun shellPage(
    session: Session,
    player: Player,
    pageOpen: Boolean,
    top: Route,
    tabState: MutableState<Tab>,
    fullLiveState: MutableState<Boolean>,
    helpFromState: MutableState<Tab>,
) {
    // Box children stack in order, so later ones draw above earlier ones.
    Box(Modifier.fillMaxSize()) {
        // Root shell tab content.
        when (shellTab(tabState)) {
            Tab.Home -> CineHomeScreen(session, homeSelect(session, tabState))
            Tab.Movies -> CineBrowseScreen(session, false)
            Tab.Series -> CineBrowseScreen(session, true)
            Tab.Favourites -> MyListScreen(
                session,
                player,
                {
                    // Leaving My List for Live always opens it in full-live mode.
                    setShellTab(tabState, Tab.Live)
                    setFullLive(fullLiveState, true)
                },
                myListSelect(session, tabState)
            )
            // Unlike My List, this does not set full-live, so Live opens in whatever mode it was
            // last left in.
            Tab.Search -> CineSearchScreen(session, player, { setShellTab(tabState, Tab.Live) })
            // Live sits below the top bar.
            Tab.Live -> Box(Modifier.fillMaxSize().padding(top = Cj.navH)) {
                LiveScreen(session, player, isFullLive(fullLiveState)) {
                    setFullLive(fullLiveState, true)
                }
            }
            Tab.Account -> Column(Modifier.fillMaxSize()) { PageHeader(tr("Account")); Box(Modifier.fillMaxSize()) { AccountScreen(session) } }
            Tab.Settings -> Column(Modifier.fillMaxSize()) { PageHeader(tr("Settings")); Box(Modifier.fillMaxSize()) { SettingsScreen(session) } }
            Tab.Help -> HowToScreen(session, helpSelect(session, tabState), { shellBack(session, tabState, helpFromState) })
        }
        // Drill-down page over the shell; Esc goes back.
        if (pageOpen) EscBox(onEsc = { session.back() }) { pageOverlay(top, session) }
        // Top nav, drawn after the content and any drill-down page so it sits above them.
        // While a movie or show page is open, the matching tab is shown as selected.
        val navTab = when (top) {
            is Route.Movie -> Tab.Movies
            is Route.Show -> Tab.Series
            else -> shellTab(tabState)
        }
        // Back is offered on drill-down pages and on the non-root tabs.
        val backAction: (() -> Unit)? =
            if (pageOpen || shellTab(tabState) == Tab.Search || shellTab(tabState) == Tab.Account || shellTab(tabState) == Tab.Settings || shellTab(tabState) == Tab.Help)
                { { shellBack(session, tabState, helpFromState) } } else null
        // helpFromState is only updated when Help is not already showing, so opening Help again
        // from Help still leaves Back pointing at the tab it was first opened from.
        TopNav(
            session, navTab,
            { session.clear(); setShellTab(tabState, it) }, { if (shellTab(tabState) != Tab.Help) { helpFromState.value = shellTab(tabState) }; setShellTab(tabState, Tab.Help); session.clear() }, backAction,
        )
        // Global hover-preview card.
        HoverCardHost(session)
        // Refresh note, centred just below the top bar.
        RefreshNote(session, Modifier.align(Alignment.TopCenter).padding(top = Cj.navH + 12.dp))
    }
}
