package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.play.Player

// Shell helpers: tab and overlay state, navigation, back handling, search, and the
// reminder and key-handler disposable effects.
private fun setTab(tab: MutableState<Tab>, value: Tab) { tab.value = value }

/** True while a channel is playing full-screen over the guide. */
internal var MutableState<Boolean>.fullLive: Boolean
    get() = value
    private set(value) { this.value = value }

/** True while a movie/series is playing on its full-bleed page. */
internal var MutableState<Boolean>.fullFilm: Boolean
    get() = value
    private set(value) { this.value = value }

/** Switch tab after backing out of everything open, closing any open guide card. */
internal fun go(session: Session, tab: MutableState<Tab>, t: Tab) {
    // Repeats until the session reports nothing left to back out of.
    while (session.back()) { /* back out of everything open */ }
    setTab(tab, t)
    HoverCard.hide()
}

/** The tab you were on when you opened the Help guide — Back returns there. */
private var MutableState<Tab>.helpFrom: Tab
    get() = value
    set(value) { this.value = value }

/** Open the Help guide from anywhere, remembering where you came from. */
internal fun openHelp(tab: MutableState<Tab>, helpFrom: MutableState<Tab>, session: Session) {
    // Not overwritten while already on Help, or Back would return to Help itself.
    if (getTab(tab) != Tab.Help) helpFrom.helpFrom = getTab(tab)
    HowTo.reset()
    go(session, tab, Tab.Help)
}

/**
 * Jump from a Help section to the right place in the app, by [HelpGo] key.
 * Settings sections are opened through [SettingsJump].
 */
internal fun helpGo(session: Session, tab: MutableState<Tab>, g: HelpGo) {
    when (g) {
        HelpGo.Channels -> helpGoSettings(session, tab, "Channels")
        HelpGo.Countries -> {
            helpGoSettings(session, tab, "Channels")
            session.pickingCountries = true
        }
        HelpGo.Live -> go(session, tab, Tab.Live)
        HelpGo.ProfilePick -> session.pickingProfile = true
        HelpGo.Profiles -> helpGoSettings(session, tab, "Profiles")
        HelpGo.Parental -> helpGoSettings(session, tab, "Parental")
        HelpGo.Adult -> helpGoSettings(session, tab, "Adult")
        HelpGo.Server -> helpGoSettings(session, tab, "Server")
        HelpGo.Subtitles -> helpGoSettings(session, tab, "Subtitles")
        HelpGo.Player -> helpGoSettings(session, tab, "Player")
        HelpGo.Series -> go(session, tab, Tab.Series)
        HelpGo.Account -> go(session, tab, Tab.Account)
        // A missing or blank link does nothing.
        HelpGo.WhatsApp -> session.config?.whatsapp?.ifBlank { null }?.let(::openInBrowser)
    }
}

private fun helpGoSettings(session: Session, tab: MutableState<Tab>, part: String) {
    // Set before switching tab so Settings can read which section to open.
    SettingsJump.part = part
    go(session, tab, Tab.Settings)
}

/**
 * Run search on the relevant screen:
 *  - Movies/Series: back out to that section and bump its in-page search,
 *  - Live (guide): bump the channel search,
 *  - anything else (or Live full-screen on air): the global search page.
 */
internal fun searchHere(session: Session, tab: MutableState<Tab>, fullLive: MutableState<Boolean>) {
    when {
        getTab(tab) == Tab.Movies || getTab(tab) == Tab.Series -> {
            while (session.back()) { /* back out of a playing film first */ }
            SectionSearch.ask++
        }
        // While a channel plays full-screen, search falls through to the global page.
        getTab(tab) == Tab.Live && !fullLive.fullLive -> LiveSearch.ask++ // guide search
        else -> go(session, tab, Tab.Search)                             // global search
    }
}

private fun guideFileFor(session: Session, id: Int) =
    guideFile(session, id)

/** Hooks due reminders up to play their channel live, full-screen. */
private fun DisposableEffectScope.reminderEffect(session: Session, player: Player, tab: MutableState<Tab>, fullLive: MutableState<Boolean>): DisposableEffectResult {
    // Both hooks are replaced each time the effect runs, and nothing is cleared on dispose.
    ReminderAct.watch = { r ->
        onReminder(session, player, tab, fullLive, r)
    }
    StartOverNow.backFull = { fullLive.fullLive = true }
    return onDispose { }
}

/** A reminder came due: play that channel live, full-screen, in the Live tab. */
private fun onReminder(session: Session, player: Player, tab: MutableState<Tab>, fullLive: MutableState<Boolean>, r: Reminder) {
    // Without live data, or if the channel is neither listed nor allowed, the reminder does
    // nothing.
    val liveData = session.liveData ?: return
    val c = liveData.all.firstOrNull { it.id == r.channel }
        ?: session.live?.byId(r.channel)?.takeIf { liveData.allows(it) }
        ?: return
    go(session, tab, Tab.Live)
    // Channels with num <= 0 sort after numbered ones, then ascending; nums 3, 0, 1 give 1, 3, 0.
    watchChannel(session, player, c, liveData.all.sortedWith(compareBy({ it.num <= 0 }, { it.num })))
    fullLive.fullLive = true
}

/** The hotkey overlay (shown while Ctrl is held). */
private val MutableState<Boolean>.shortcuts: Boolean
    get() = value

internal fun setShortcuts(shortcuts: MutableState<Boolean>, on: Boolean) { shortcuts.value = on }

/**
 * Back: step out of whatever you're deepest in — the country picker, an open
 * guide card, the session's own back steps, the Help guide, then Home.
 * Returns false when already on Home with nothing open.
 */
internal fun goBack(session: Session, tab: MutableState<Tab>, helpFrom: MutableState<Tab>): Boolean = when {
    // Order matters: the innermost open thing is closed first, and each branch closes just one
    // thing per Back.
    session.pickingCountries -> { session.pickingCountries = false; true }
    HoverCard.target != null -> { HoverCard.hide(); true }      // close an open guide card first
    session.back() -> true
    getTab(tab) == Tab.Help && HowTo.guide != null -> { HowTo.guide = null; true }  // open a card → drill out of it first
    getTab(tab) == Tab.Help -> { go(session, tab, helpFrom.helpFrom); true }        // Back returns to where you came from
    getTab(tab) != Tab.Home -> { go(session, tab, Tab.Home); true }
    else -> false
}

private fun DisposableEffectScope.handlerEffect(
    session: Session, escDown: BooleanArray, focus: FocusManager,
    tab: MutableState<Tab>, helpFrom: MutableState<Tab>, fullLive: MutableState<Boolean>, shortcuts: MutableState<Boolean>
): DisposableEffectResult {
    AppKeys.handler = keyHandler(session, escDown, focus, tab, helpFrom, fullLive, shortcuts)
    return onDispose { }
}

/**
 * Window-level action keys, handled here so they work even while a text field
 * has focus.
 *  - Esc: step OUT to the previous screen. It acts on key-up, and only when its
 *    key-down was seen here, so an Esc pressed before a screen change doesn't
 *    carry on into the next screen.
 *  - Ctrl (hold): show the screen's commands.
 */
private fun keyHandler(
    session: Session, escDown: BooleanArray, focus: FocusManager,
    tab: MutableState<Tab>, helpFrom: MutableState<Tab>, fullLive: MutableState<Boolean>, shortcuts: MutableState<Boolean>
): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown) when {
        // Returns false so Ctrl still reaches other handlers for Ctrl combinations.
        event.key == Key.CtrlLeft || event.key == Key.CtrlRight -> { setShortcuts(shortcuts, true); false }
        // Only records the press; the step back waits for key-up.
        event.key == Key.Escape -> { escDown[0] = true; true }
        else -> false
    } else if (event.type == KeyEventType.KeyUp) when {
        event.key == Key.CtrlLeft || event.key == Key.CtrlRight -> { setShortcuts(shortcuts, false); false }
        event.key == Key.Escape -> {
            // Read and clear the flag before acting, so each Esc key-down yields at most one step
            // back however many key-ups follow.
            val pressedHere = escDown[0]
            escDown[0] = false
            // Focus is cleared only when Back actually moved somewhere, so a text field keeps
            // focus on Home.
            if (pressedHere && goBack(session, tab, helpFrom)) focus.clearFocus()
            // Esc counts as handled only when its key-down was seen here, even if goBack had
            // nothing left to close on Home.
            pressedHere
        }
        else -> false
    } else false
}
