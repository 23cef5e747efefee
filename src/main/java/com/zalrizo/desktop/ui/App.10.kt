package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.AppRelease
import com.zalrizo.desktop.data.PatchUpdate
import com.zalrizo.desktop.play.Player

val LocalWindow = compositionLocalOf { WindowControl {} }

@Composable
private fun ShellContent(session: Session, tabState: MutableState<Tab>, helpFromState: MutableState<Route?>, top: Route?, updShown: Boolean, msgShown: Boolean, newsShown: Boolean, upd: AppRelease?, player: Player, msg: String?, msgId: String?, news: News?, fullLiveState: MutableState<Boolean>, shortcutsState: MutableState<Boolean>, pageOpen: Boolean, fullFilmState: MutableState<Boolean>) {
        // The mouse back button steps back, except while a film is on top.
        val onPointer: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(session) { { e ->
            if (e.buttons.isBackPressed && session.stack.lastOrNull() !is Route.Play) back(session, tabState, helpFromState)
            // A press anywhere but over its popup closes an open hover card.
            if (HoverCard.target != null && !HoverCard.overPop) HoverCard.hide()
        } }

        Box(Modifier.fillMaxSize()
            .background(Cj.bg)
            .onPointerEvent(PointerEventType.Press, onEvent = onPointer)) {
            // Video may play only while nothing is drawn over the page.
            CompositionLocalProvider(
                LocalVideoAllowed provides (top == null && !isFullLive(fullLiveState) && !updShown && !msgShown
                    && !newsShown && !session.pickingCountries && !isShortcuts(shortcutsState)
                    && session.adultAsk == null),
            ) {
                ShellPages(session, player, pageOpen, top, tabState, fullLiveState, helpFromState)
            }

            // "Later" remembers the offered build and closes the prompt.
            if (updShown && upd != null) {
                // Keyed on the release too, so a newer offer records its own build and not the one
                // first shown.
                val onLater = remember(session, upd) { { session.prefs.laterBuild = upd.build; session.updateAsked = false } }
                UpdatePrompt(upd, onLater)
            }

            // Read once, so the check and the card both use the same list.
            val patchReady = PatchUpdate.ready
            // A reminder toast sits bottom-left on the Live top page, else below the nav bar
            // at the top right.
            val reminding = session.reminderNow != null && top !is Route.Play
                && !isFullLive(fullLiveState) && !updShown
            // While a reminder shows, the patch card below is held back, so the two never share
            // the top-right corner.
            if (reminding) {
                val placement = if (currentTab(tabState) == Tab.Live && top == null) {
                    Modifier.align(Alignment.BottomStart)
                        .padding(start = 28.dp, bottom = 28.dp)
                } else {
                    Modifier.align(Alignment.TopEnd).padding(
                        top = Cj.navH + 14.dp,
                        end = 28.dp,
                    )
                }
                ReminderHost(session, player, placement)
            }

            // A ready patch shows a small card in the corner, only on a top page with
            // nothing playing or shown over it; otherwise a pending message may show.
            if (patchReady.isNotEmpty() && !PatchUpdate.later && top == null && !isFullLive(fullLiveState)
                && !player.playing && !updShown && !reminding
            ) {
                val toastMod = Modifier.align(Alignment.TopEnd)
                    .padding(top = Cj.navH + 14.dp, end = 28.dp)
                val cardLater = remember { { PatchUpdate.later = true } }
                val cardRestart = remember { { PatchUpdate.restartNow() } }
                UpdateReadyCard(patchReady, toastMod, cardLater, cardRestart)
            } else if (msgShown && msg != null) {
                // Keyed on the message id, so dismissing marks the message now shown as seen, not
                // an earlier one.
                val onSeen = remember(session, msgId) { { session.messageSeen(msgId) } }
                NoticePrompt(msg, onSeen)
            }

            // Notices about the user's other devices, else the what's-new prompt.
            val takenBy = session.devices.takenBy
            if (takenBy != null) DeviceNote(
                trf("Now playing on another device (%s).", takenBy),
                onOk = remember(session) { { session.devices.takenBy = null } },
            )
            // The else below pairs only with this PIN note, so the what's-new prompt can still
            // show beside the other-device note but waits while the PIN note is up.
            if (session.devices.pinAsk && session.devices.takenBy == null) DeviceNote(
                tr("A locked profile came from your other device. Set a parental PIN on this device to keep it locked."),
                "Set a PIN", "Not now",
                onOk = remember(session) {
                    {
                        session.devices.pinAsk = false
                        // The settings part is set before the tab switch, so it is already in
                        // place when Settings opens.
                        SettingsJump.part = "Parental"
                        setTab(tabState, Tab.Settings)
                    }
                },
                onOther = remember(session) { { session.devices.pinAsk = false } },
            )
            else if (newsShown && news != null) {
                val onNewsOk = remember(session) { { session.newsRead() } }
                val onNewsHelp = remember(session) {
                    { session.newsRead(); openHelp(tabState, helpFromState, session) }
                }
                WhatsNewPrompt(news, onNewsOk, onNewsHelp)
            }

            // A pushed film player, keyed by its route so a new route gets a fresh player.
            // Film full-screen ends once no film is on top.
            if (top is Route.Play) key(top.key) {
                FilmPlayer(session, player, top, isFullFilm(fullFilmState),
                    onFull = remember { { full -> onFilmFullChanged(fullFilmState, full) } })
            } else if (isFullFilm(fullFilmState)) setFullFilm(fullFilmState, false)

            // Adjusts the player whenever a film opens or closes.
            val filmOnTop = top is Route.Play
            // This also runs on first composition, so starting with no film on top refreshes the
            // filter once.
            LaunchedEffect(filmOnTop) {
                if (!filmOnTop) player.refreshFilter()
                else LiveTone.filmOpening()?.let(player::applyFilter)
            }

            // Live full-screen, unless a film is on top.
            if (isFullLive(fullLiveState) && top !is Route.Play) {
                val onLiveClose = remember { { setFullLive(fullLiveState, false) } }
                val onLiveFull = remember(session) { { route: Route.Play -> liveFullPlayChanged(session, fullFilmState, fullLiveState, route) } }
                LiveFull(session, player, onClose = onLiveClose, onFull = onLiveFull)
            }

            // Tells the window whenever either player enters or leaves full-screen.
            val windowControl = LocalWindow.current
            val windowKey = isFullLive(fullLiveState) || isFullFilm(fullFilmState)
            // The effect is keyed on the combined flag, so passing from live full-screen straight
            // to film full-screen keeps it true and the window is not toggled out and back in.
            LaunchedEffect(windowKey) { windowControl.setFullscreen(isFullLive(fullLiveState) || isFullFilm(fullFilmState)) }

            // The keyboard shortcuts overlay.
            if (isShortcuts(shortcutsState)) {
                val onShortcutsDismiss = remember { { setShortcuts(shortcutsState, false) } }
                ShortcutsOverlay(onShortcutsDismiss)
            }

            // The country picker, only on a top page.
            if (session.pickingCountries && top == null) {
                val onPickerDone = remember(session) { { session.pickingCountries = false } }
                CountryPicker(session, onPickerDone)
            }

            // The adult-content prompt, while one is pending.
            if (session.adultAsk != null) AdultPrompt(session)
        }
}
