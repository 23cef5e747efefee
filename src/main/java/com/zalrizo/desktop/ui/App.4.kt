package com.zalrizo.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import com.zalrizo.desktop.Log
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.play.Player
import com.zalrizo.desktop.play.Previews
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun Shell(session: Session, player: Player) {
    var tab by remember { mutableStateOf(Tab.Home) }
    var fullLive by remember { mutableStateOf(false) }
    var fullFilm by remember { mutableStateOf(false) }
    // Set when a tab change was caused by the search box, so that change keeps the typed search.
    val keepSearch = remember { booleanArrayOf(false) }

    LaunchedEffect(tab) {
        if (tab != Tab.Live && player.isLive()) player.stop()
        HoverCard.hide()
        Previews.stopAll()
        // Keeping is for the one tab change that caused the search, not for the next one.
        if (keepSearch[0]) keepSearch[0] = false else SectionSearch.clear()
    }

    val top = session.stack.lastOrNull()

    // Reload the server config every 15 minutes.
    LaunchedEffect(Unit) { while (true) { kotlinx.coroutines.delay(15 * 60_000L); session.reloadConfig() } }

    LaunchedEffect(Unit) {
        snapshotFlow { player.playingKey }.collect { key ->
            if (key == null) return@collect
            session.onPlaying(key, player)
        }
    }

    val upd = if (TestMode.inline) null else Updates.available(session.config)
    // The update prompt shows if the user asked for it, or on Home unless the user chose later for
    // this exact build.
    val updShown = upd != null && top == null && (session.updateAsked || (tab == Tab.Home && upd.build != session.prefs.laterBuild))

    // The one message box the server has for us. Only ever rendered on Home.
    val msgText = session.config?.message?.takeIf { it.isNotBlank() }
    // With no message id, the text acts as the key, so changed text counts as a new message.
    val msgKey = session.config?.messageId?.takeIf { it.isNotEmpty() } ?: msgText ?: ""
    val msgShown = msgText != null && msgKey != session.seenMessage && !updShown && top == null && tab == Tab.Home

    val news = WhatsNew.pending(session.newsSeen)
    val newsShown = news != null && top == null && tab == Tab.Home && !updShown && !msgShown && !session.pickingCountries

    var helpFrom by remember { mutableStateOf(Tab.Home) }

    val pageOpen = top is Route.Movie || top is Route.Show
    val boxTab = when (top) {
        is Route.Movie -> Tab.Movies; is Route.Show -> Tab.Series; else -> tab
    }
    val typed = when (boxTab) {
        Tab.Series -> SectionSearch.series; Tab.Movies -> SectionSearch.films; else -> ""
    }
    LaunchedEffect(typed) {
        if (typed.isEmpty()) return@LaunchedEffect
        HoverCard.hide()
        // Close open detail pages so the results are visible.
        while (session.stack.lastOrNull().let { it is Route.Movie || it is Route.Show } && session.back()) { }
        if (tab != boxTab) {
            // The box moves you to the tab the search is for.
            keepSearch[0] = true
            session.browsePin = null
            tab = boxTab
        }
    }

    // Opening a detail page from Live stops live playback.
    LaunchedEffect(tab, pageOpen) { if (tab == Tab.Live && pageOpen && player.isLive()) player.stop() }

    val browsing = !fullLive && ((top == null && tab != Tab.Live) || pageOpen)
    // The lambda reads state each time it is called, while previewsOn below holds the values from
    // this composition.
    Previews.allowed = {
        !TestMode.inline && !StartIntro.showing && session.settings.previews &&
            !session.profile.kids && player.playingKey == null && AppActive.on && browsing && !updShown && !msgShown && !newsShown
    }
    Previews.sound = session.settings.previewSound
    val previewsOn = !TestMode.inline && !StartIntro.showing && session.settings.previews &&
        !session.profile.kids && player.playingKey == null && AppActive.on && browsing && !updShown && !msgShown && !newsShown
    SideEffect { Previews.setEnabled(previewsOn) }
    LaunchedEffect(player.playingKey, AppActive.on, browsing) {
        if (player.playingKey != null || !AppActive.on || !browsing) Previews.stopAll()
    }

    SideEffect { CatchupTables.guideOf = { id: Int -> session.guideFor(id) } }

    CopyWatch(session, player)

    // Check reminders every 20 seconds for the active profile.
    LaunchedEffect(session.profile.id) {
        // The first check runs right away, and the loop restarts whenever the profile changes.
        while (true) { session.checkReminders(); kotlinx.coroutines.delay(20_000L) }
    }

    DisposableEffect(Unit) {
        // Live opens full screen only when something live is already playing.
        session.openLive = { tab = Tab.Live; fullLive = player.isLive() }
        onDispose { session.openLive = null }
    }

    // Publish the live group names once the live library is loaded.
    LaunchedEffect(session.live) {
        val names = session.live?.groups?.map { it.name } ?: return@LaunchedEffect
        // If session.live changes during this wait, the effect restarts and the older names are
        // never published.
        kotlinx.coroutines.delay(1500)
        withContext(Dispatchers.Default) { LiveNames.publish(names) }
    }

    // Demo mode for recordings, driven by system properties.
    LaunchedEffect(Unit) {
        val demo = System.getProperty("sp.demo") ?: return@LaunchedEffect
        // Poll every 200 ms until both libraries are loaded.
        while (session.liveData == null || session.movies == null) kotlinx.coroutines.delay(200)
        kotlinx.coroutines.delay(3000)
        when (demo) {
            "live" -> {
                val ids = session.liveData?.all.orEmpty()
                val pick = ids.firstOrNull { it.id in session.favs } ?: ids.firstOrNull() ?: return@LaunchedEffect
                tab = Tab.Live
                // Numbered channels come first in ascending order, and channels with num <= 0 go
                // last. For example, nums 3, 0, 1 become 1, 3, 0.
                watchChannel(session, player, pick, ids.sortedWith(compareBy({ it.num <= 0 }, { it.num })))
                fullLive = true
                // sp.demo.leave: seconds until full screen is left.
                val leave = System.getProperty("sp.demo.leave")?.toLongOrNull() ?: return@LaunchedEffect
                // Seconds become milliseconds, so 30 gives a 30000 ms wait.
                kotlinx.coroutines.delay(leave * 1000)
                Log.d("demo", "leaving full screen")
                fullLive = false
            }
            "film" -> {
                val pick = System.getProperty("sp.demo.film")?.toIntOrNull()?.let { session.movies?.byId(it) }
                    ?: session.movies?.items?.firstOrNull() ?: return@LaunchedEffect
                playMovie(session, pick.id, pick.name, pick.icon, pick.ext)
                fullFilm = true
                // sp.demo.at: position in seconds to seek to once playback has started.
                System.getProperty("sp.demo.at")?.toLongOrNull()?.let {
                    // Wait 5 s for playback to start, then seek. For example, 90 seeks to 90000
                    // ms.
                    kotlinx.coroutines.delay(5000); player.seekTo(it * 1000)
                }
            }
        }
    }

    var showHelp by remember { mutableStateOf(false) }
    val focusMgr = LocalFocusManager.current
    // True while Esc is held down, so a repeating key acts only once.
    val escPending = remember { BooleanArray(1) }

    // Global shortcuts.
    DisposableEffect(Unit) {
        val handler = onKeyEvent@{ e: KeyEvent ->
            if (e.key == Key.Escape) {
                // The release clears the flag and is not consumed. Repeated presses while the key
                // is held are swallowed until then.
                if (e.type == KeyEventType.KeyUp) { escPending[0] = false; return@onKeyEvent false }
                if (escPending[0]) return@onKeyEvent true
                escPending[0] = true
            }
            if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
            when (e.key) {
                Key.F1 -> { helpFrom = tab; showHelp = true; true }
                // Esc closes one thing per press, in this order: help, full-screen live, then one
                // navigation step. If nothing closes, focus is cleared and the event passes on.
                Key.Escape -> when {
                    showHelp -> { showHelp = false; true }
                    fullLive -> { fullLive = false; true }
                    session.back() -> true
                    else -> { focusMgr.clearFocus(); false }
                }
                else -> false
            }
        }
        val prior = session.previewKeys
        session.previewKeys = handler
        // Put the earlier handler back only if this one is still installed, so a handler installed
        // later is not replaced when this effect is disposed.
        onDispose { if (session.previewKeys === handler) session.previewKeys = prior }
    }

    CompositionLocalProvider(LocalMenuSession provides session) {
        ShellContent(
            session = session,
            player = player,
            top = top,
            pageOpen = pageOpen,
            tab = tab,
            onTab = { tab = it },
            helpFrom = helpFrom,
            upd = upd,
            updShown = updShown,
            msg = msgText,
            msgId = msgKey,
            msgShown = msgShown,
            news = news,
            newsShown = newsShown,
            fullLive = fullLive,
            onFullLive = { fullLive = it },
            fullFilm = fullFilm,
            onFullFilm = { fullFilm = it },
            shortcuts = showHelp,
            onShortcuts = { showHelp = it },
        )
    }
}
