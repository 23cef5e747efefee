package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Log
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.Stage
import com.zalrizo.desktop.data.AppRelease
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Movie
import com.zalrizo.desktop.data.PatchUpdate
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.MAX_PROFILES
import com.zalrizo.desktop.data.hashPin
import com.zalrizo.desktop.play.Player
import com.zalrizo.desktop.play.Previews
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fallback when nothing provides a window; readers recompose whenever the provided value changes.
 */
val LocalWindow: ProvidableCompositionLocal<WindowControl> = compositionLocalOf {
    WindowControl { }
}

/** Main.kt's name for [LocalWindow]. */
val localWindow @JvmName("localWindow") get() = LocalWindow

/**
 * ARGB with alpha FF, so fully opaque.
 */
val NoticeAmber = Pal.amber

// The Failed screen shows an error message with buttons to retry or to sign out.

@Composable
private fun Failed(text: String, onRetry: () -> Unit, onSignOut: () -> Unit) = Column(
    Modifier.fillMaxSize(),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.Center,
) {
    // The null content description marks the image as decorative, so accessibility services skip
    // it and only the message text is read.
    Image(painterResource("img/tivi_smile.png"), null, Modifier.size(110.dp))
    Spacer(Modifier.height(20.dp))
    // Capping the width at 640dp makes a long error message wrap into centered lines instead of
    // stretching across a wide window.
    Label(text, Type.lg.copy(textAlign = TextAlign.Center), Modifier.widthIn(max = 640.dp), 4)
    Spacer(Modifier.height(22.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Retry is the only button flagged primary; sign out stays secondary.
        Pill("Try again", icon = "refresh", primary = true, onClick = onRetry)
        Pill("Sign out", onClick = onSignOut)
    }
}

// The ProfilePicker screen: the profile row, the add-profile tile, and the PIN entry shown for a locked profile.

// Compares the entered PIN's hash with the stored one; a miss clears the field.
private fun tryPin(session: Session, p: Profile, pin: MutableState<String>, asking: MutableState<Profile?>, wrong: MutableState<Boolean>) {
    // Every locked profile is checked against the single PIN hash in session settings,
    // not a hash stored on the profile.
    if (hashPin(pin.value) == session.settings.pinHash) {
        asking.value = null
        session.chooseProfile(p)
    } else {
        wrong.value = true
        // The error stays visible while the user types again, until the prompt closes.
        pin.value = ""
    }
}

@Composable
private fun pressedProfileContent(p: Profile, pr: Press) {
    Column(verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        // A lit tile gets a white ring around its avatar.
        Avatar(p.avatar, 150.dp, ring = pr.lit, kids = p.kids)
        Spacer(Modifier.height(14.dp))
        Label(p.name, Type.lg.copy(color = if (pr.lit) Pal.white else Pal.ink2))
        // This glyph marks profiles that need a PIN.
        if (p.locked) Label("\uD83D\uDD12", Type.sm)
    }
}

@Composable
fun ProfilePicker(session: Session) {
    Column(
        modifier = Modifier.fillMaxSize().background(
            brush = Brush.radialGradient(listOf(Color(0xFF2A0F14), Pal.bg), radius = 1300f)
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Label("Who is watching?", Type.hero)
        Spacer(Modifier.height(44.dp))
        // Kept as a MutableState instead of a delegated var so it can be passed to tryPin, which
        // receives the state object rather than a value.
        val asking = remember { mutableStateOf<com.zalrizo.desktop.data.Profile?>(null) }
        var adding by remember { mutableStateOf(false) }
        Row(horizontalArrangement = Arrangement.spacedBy(34.dp), verticalAlignment = Alignment.Top) {
            for (p in session.profiles) {
                // Keyed on p and session, so the click handler is rebuilt when either changes and
                // never picks a stale profile.
                val onPick = remember(p, session) {
                    {
                        // A locked profile asks for a PIN only when a PIN hash is stored. Without
                        // a stored hash, a locked profile opens directly like any other.
                        if (p.locked && session.settings.pinHash.isNotEmpty()) asking.value = p
                        else session.chooseProfile(p)
                    }
                }
                Pressable(onClick = onPick) { press -> pressedProfileContent(p, press) }
            }
            // The add tile shows only while there are fewer than 5 profiles. At 5 or more it is
            // not composed at all.
            if (session.profiles.size < MAX_PROFILES) {
                val onAdd = remember { { adding = true } }
                // + "Add" tile
                Pressable(onClick = onAdd) { press ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier.size(150.dp).clip(CircleShape)
                                .background(
                                    if (press.focused) Pal.surface2 else Pal.surface,
                                    CircleShape,
                                )
                                .border(
                                    if (press.focused) 3.dp else 1.5.dp,
                                    if (press.focused) Color.White else Color.White.copy(alpha = 0.16f),
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("+", color = Pal.ink4, fontFamily = Bricolage,
                                fontWeight = FontWeight.Light, fontSize = 46.sp, lineHeight = 46.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        Label("Add", Type.lg.copy(
                            color = if (press.focused) Pal.white else Pal.ink3,
                            fontWeight = FontWeight.SemiBold,
                        ))
                    }
                }
            }
        }
        // Inline PIN entry for a locked profile that was clicked.
        val p = asking.value
        if (p != null) {
            Spacer(Modifier.height(30.dp))
            // Keyed on p, so picking a different locked profile starts with an empty PIN and no
            // error, rather than carrying over the last attempt.
            val pin = remember(p) { mutableStateOf("") }
            val wrong = remember(p) { mutableStateOf(false) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Box(modifier = Modifier.width(240.dp), contentAlignment = Alignment.TopStart) {
                    // Enter in the field and the Open pill both call tryPin with the same states.
                    val submit = remember(pin, session, p, wrong) { { tryPin(session, p, pin, asking, wrong) } }
                    Field(
                        trf("PIN for %s", p.name),
                        pin.value,
                        "",
                        secret = true,
                        onNext = submit,
                        onChange = { pin.value = it },
                    )
                }
                Pill("Open", primary = true,
                    onClick = { tryPin(session, p, pin, asking, wrong) })
                // Clearing asking removes the whole PIN row, which also drops the remembered pin
                // and wrong states.
                val onCancel = remember { { asking.value = null } }
                Pill("Cancel", onClick = onCancel)
            }
            if (wrong.value) Label("That PIN is not right.", Type.sm.copy(color = Pal.redSoft))
        }
        if (adding) {
            // The trailing lambda clears adding, which takes the editor out of composition.
            ProfileEditor(session, null) { adding = false }
        }
    }
}

@Composable
fun Shell(session: Session, player: Player) {
    val tabState = remember { mutableStateOf(Tab.Home) }; var tab by tabState
    val fullLiveState = remember { mutableStateOf(false) }; var fullLive by fullLiveState
    val fullFilmState = remember { mutableStateOf(false) }; var fullFilm by fullFilmState
    // Set when a tab change was caused by the search box, so that change keeps the typed search.
    val keepSearch = remember { booleanArrayOf(false) }

    LaunchedEffect(tab) {
        if (tab != Tab.Live && player.isLive) player.stop()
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
            ShellSessionCollector(session, player).emit(key)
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

    val helpFromState = remember { mutableStateOf(Tab.Home) }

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
    LaunchedEffect(tab, pageOpen) { if (tab == Tab.Live && pageOpen && player.isLive) player.stop() }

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
    SideEffect { Previews.enabled = previewsOn }
    LaunchedEffect(player.playingKey, AppActive.on, browsing) {
        if (player.playingKey != null || !AppActive.on || !browsing) Previews.stopAll()
    }

    SideEffect { CatchupTables.guideOf = { id: Int -> guideFileFor(session, id) } }

    CopyWatch(session, player)
    DisposableEffect(Unit) { reminderEffect(session, player, tabState, fullLiveState) }

    // Check reminders every 20 seconds for the active profile.
    LaunchedEffect(session.profile.id) {
        // The first check runs right away, and the loop restarts whenever the profile changes.
        while (true) { session.checkReminders(); kotlinx.coroutines.delay(20_000L) }
    }

    DisposableEffect(Unit) {
        // Live opens full screen only when something live is already playing.
        session.openLive = { tab = Tab.Live; fullLive = player.isLive }
        onDispose { session.openLive = null }
    }

    // Publish the live group names once the live library is loaded.
    LaunchedEffect(session.live) {
        val names = session.live?.groups?.map { it.name } ?: return@LaunchedEffect
        // If session.live changes during this wait, the effect restarts and the older names are
        // never published.
        kotlinx.coroutines.delay(1500)
        withContext(Dispatchers.Default) { warmLiveTv(names) }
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

    val showHelpState = remember { mutableStateOf(false) }
    val focusMgr = LocalFocusManager.current
    // True while Esc is held down, so a repeating key acts only once.
    val escPending = remember { BooleanArray(1) }

    // Global shortcuts.
    DisposableEffect(Unit) { handlerEffect(session, escPending, focusMgr, tabState, helpFromState, fullLiveState, showHelpState) }

    CompositionLocalProvider(LocalMenuSession provides session) {
        ShellContent(
            session = session,
            tabState = tabState,
            helpFromState = helpFromState,
            top = top,
            updShown = updShown,
            msgShown = msgShown,
            newsShown = newsShown,
            upd = upd,
            player = player,
            msg = msgText,
            msgId = msgKey,
            news = news,
            fullLiveState = fullLiveState,
            shortcutsState = showHelpState,
            pageOpen = pageOpen,
            fullFilmState = fullFilmState,
        )
    }
}

/**
 * Asks before adult content is shown on the profile. When a parental PIN is
 * saved, it must be entered before the content shows.
 */
@Composable
fun AdultPrompt(session: Session) {
    val then = session.adultAsk ?: return
    // A saved parental PIN has to be entered to confirm.
    val hasPin = session.settings.pinHash.isNotEmpty()
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    val pinFocus = remember { FocusRequester() }
    // Chord latch: the KeyDown arms and the matching KeyUp fires, so a key
    // already held down when the prompt opens does not answer it.
    var keyDown by remember { mutableStateOf<Key?>(null) }

    fun no() {
        session.adultAsk = null
    }

    fun yes() {
        // unlockAdult reads the saved hash again, not hasPin, and with no PIN it unlocks at once.
        // A wrong PIN keeps the prompt open and shows the error line.
        if (!session.unlockAdult(pin)) {
            wrong = true
            return
        }
        // The request is cleared before the action runs, so if the action raises a new request,
        // that request is kept rather than wiped.
        session.adultAsk = null
        then()
    }

    // With a PIN, focus goes to the PIN field so typing lands there. Otherwise the backdrop takes
    // focus so Enter and Escape reach it. runCatching absorbs a focus request that fails.
    LaunchedEffect(Unit) { runCatching { if (hasPin) pinFocus.requestFocus() else focus.requestFocus() } }
    // A tap on the dimmed backdrop declines, like Escape.
    Box(
        Modifier.fillMaxSize().background(Color(0xD907090F))
            .focusRequester(focus).focusable().onPreviewKeyEvent { ev ->
                val key = when (ev.key) {
                    Key.Escape -> Key.Escape
                    // NumPadEnter is folded into Enter, so either Enter key arms and fires the
                    // same answer.
                    Key.Enter, Key.NumPadEnter -> Key.Enter
                    else -> return@onPreviewKeyEvent false
                }
                if (ev.type == KeyEventType.KeyDown) {
                    keyDown = key
                } else if (keyDown == key) {
                    keyDown = null
                    if (key == Key.Escape) no()
                    else yes()
                }
                // Enter and Escape are consumed on both down and up, so they never reach the PIN
                // field or anything behind the prompt.
                true
            }.pointerInput(Unit) { detectTapGestures { no() } },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(540.dp).background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                .pointerInput(Unit) { detectTapGestures { } }
                .padding(34.dp),
        ) {
            Box(
                Modifier.size(64.dp).background(Color(0x29FF2B2B), RoundedCornerShape(18.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    painterResource("gicons/adult.svg"), null,
                    Modifier.size(36.dp), colorFilter = ColorFilter.tint(Pal.red),
                )
            }
            Spacer(Modifier.height(20.dp))
            Label("Show adult content?", Type.xl.copy(fontSize = 26.sp, fontWeight = FontWeight.ExtraBold))
            Spacer(Modifier.height(10.dp))
            Label(
                "Adult channels, films and series will show on this profile " +
                    "until you hide them again. For people over 18 only.",
                Type.md.copy(color = Pal.ink3), lines = 4,
            )
            if (hasPin) {
                Spacer(Modifier.height(18.dp))
                Box(Modifier.width(260.dp)) {
                    Field(
                        "Parental PIN", pin, "", modifier = Modifier.focusRequester(pinFocus),
                        secret = true,
                        onChange = { if (it.length <= 8 && it.all { ch -> ch.isDigit() }) { pin = it; wrong = false } },
                    )
                }
                Spacer(Modifier.height(6.dp))
                if (wrong) Label("That PIN is not right.", Type.sm.copy(color = Pal.redSoft))
                else Label("A parental PIN is set: they show until the app closes.", Type.xs.copy(color = Pal.ink4), lines = 2)
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Pill("Yes, show", primary = true) { yes() }
                Pill("Not now") { no() }
            }
        }
    }
}

@Composable
private fun RefreshNote(session: Session, modifier: Modifier) {
    // Nothing is shown while there is neither a running refresh nor a finished one to report.
    val text = session.refreshing ?: session.refreshed ?: return
    // A running refresh outranks a finished one, so done is true only when the text came from
    // session.refreshed.
    val done = session.refreshing == null
    Row(
        modifier = modifier
            .background(Color(0xF00A0C14), RoundedCornerShape(50))
            .border(1.dp, if (done) Pal.green.copy(alpha = 0.45f) else Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Green needs both a finished refresh and a leading "✓". A finished message without the
        // mark stays white, as does any running one.
        Label(text, Type.md.copy(color = if (done && text.startsWith("✓")) Pal.green else Pal.white))
        // The hint shows only while a refresh runs. The border stays faint white until then, then
        // turns green.
        if (!done) {
            Spacer(Modifier.width(10.dp))
            Label("you can keep watching", Type.sm.copy(color = Pal.ink3, fontWeight = FontWeight.Medium))
        }
    }
}

/**
 * Placeholder for a tab, centred in all the space it is given.
 */
@Composable
private fun Soon(tab: Tab) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Label(tab.label, Type.xl)
        Spacer(Modifier.height(8.dp))
        Label("Coming in the next step of the Windows app.", Type.md.copy(color = Pal.ink3))
    }
}

/**
 * Contenedor a pantalla completa que toma el foco al abrirse y ejecuta
 * [onEsc] al soltar ESC. El evento de ESC se consume aquí antes de llegar
 * a [content].
 */
@Composable
fun EscBox(onEsc: () -> Unit, content: @Composable () -> Unit) {
    val focus = remember { FocusRequester() }
    var escDown by remember { mutableStateOf(false) }
    // requestFocus throws if the requester is not attached yet. runCatching turns that into a
    // no-op, but the box then stays unfocused and ESC does nothing until it gains focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(
        Modifier.fillMaxSize().background(Pal.bg)
            .focusRequester(focus).focusable()
            .onPreviewKeyEvent { e ->
                if (e.key != Key.Escape) return@onPreviewKeyEvent false
                // ESC acts only on release, and only after a press seen while this box had focus.
                // A release left over from an ESC pressed on the previous screen finds escDown
                // false and is ignored, so one key press cannot close two screens in a row.
                if (e.type == KeyEventType.KeyDown) escDown = true
                else if (escDown) { escDown = false; onEsc() } // al SOLTAR la tecla
                // Both press and release return true, so no ESC event ever reaches content.
                true // ESC queda consumido aquí
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Un aviso con un único botón **OK** centrado; cerrarlo con ESC ejecuta el
 * mismo [onOk].
 */
@Composable
fun NoticePrompt(text: String, onOk: () -> Unit) {
    EscBox(onOk) { noticePromptBody(text, onOk) }
}

/**
 * Aviso de una o dos opciones con el **mismo lenguaje visual** que
 * [NoticePrompt]. Con un botón muestra sólo [ok]; con [other] muestra
 * ambos. ESC ejecuta [onOther] si hay [other] y, si no, [onOk].
 */
@Composable
fun DeviceNote(text: String, ok: String? = "OK", other: String? = null, onOk: () -> Unit, onOther: (() -> Unit)? = {}) =
    EscBox(if (other != null) onOther!! else onOk) { deviceNoteContent(text, ok, onOk, other, onOther) }

@Composable
fun NoticeLine(text: String, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent, which gives a pill shape. Padding comes after the
    // border, so the content sits inside the outline.
    Row(
        modifier
            .background(Color(0xFF2B1C16), RoundedCornerShape(50))
            .border(1.dp, NoticeAmber.copy(alpha = 0.35f), RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("mega", 16.dp, NoticeAmber)
        Spacer(Modifier.width(8.dp))
        Label(text, style = Type.sm.copy(color = Color(0xFFFFD9A0)))
    }
}

@Composable
fun AppRoot(session: Session, player: Player) = LangDirection {
    Box(Modifier.fillMaxSize().background(Pal.bg)) {
        // Pick the screen for the current boot stage.
        when (val s = session.stage) {
            Stage.SignIn -> SignInScreen(session)
            is Stage.Preparing -> Preparing(s)
            is Stage.Failed -> Failed(
                s.text,
                remember(session) { SessionRetryAction(session) },
                remember(session) { SessionSignOutAction(session) },
            )
            // While pickingProfile is true, the profile picker takes the place of the shell even
            // though boot is Ready.
            Stage.Ready -> if (session.pickingProfile) ProfilePicker(session) else Shell(session, player)
        }

        // Drawn after the stage screen, so these hosts sit on top of whichever screen is showing
        // in this Box, and stay in place when the stage changes.
        VideoHost(player)
        FrameMeterHost(player)
        LaunchedEffect(Unit) {
        }
        StartIntroHost(session)
    }
}

@Composable
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
private fun ShellContent(session: Session, tabState: MutableState<Tab>, helpFromState: MutableState<Tab>, top: Route?, updShown: Boolean, msgShown: Boolean, newsShown: Boolean, upd: AppRelease?, player: Player, msg: String?, msgId: String?, news: News?, fullLiveState: MutableState<Boolean>, shortcutsState: MutableState<Boolean>, pageOpen: Boolean, fullFilmState: MutableState<Boolean>) {
        // The mouse back button steps back, except while a film is on top.
        val onPointer: AwaitPointerEventScope.(PointerEvent) -> Unit = remember(session) { { e ->
            if (e.buttons.isBackPressed && session.stack.lastOrNull() !is Route.Play) goBack(session, tabState, helpFromState)
            // A press anywhere but over its popup closes an open hover card.
            if (HoverCard.target != null && !HoverCard.overPop) HoverCard.hide()
        } }

        Box(Modifier.fillMaxSize()
            .background(Cj.bg)
            .onPointerEvent(PointerEventType.Press, onEvent = onPointer)) {
            // Video may play only while nothing is drawn over the page.
            CompositionLocalProvider(
                LocalVideoAllowed provides (top == null && !fullLiveState.fullLive && !updShown && !msgShown
                    && !newsShown && !session.pickingCountries && !shortcutsState.shortcuts
                    && session.adultAsk == null),
            ) {
                shellPage(session, player, pageOpen, top, tabState, fullLiveState, helpFromState)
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
                && !fullLiveState.fullLive && !updShown
            // While a reminder shows, the patch card below is held back, so the two never share
            // the top-right corner.
            if (reminding) {
                val placement = if (tabState.value == Tab.Live && top == null) {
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
            if (patchReady.isNotEmpty() && !PatchUpdate.later && top == null && !fullLiveState.fullLive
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
                val onSeen = remember(session, msgId) { { session.messageSeen(msgId.orEmpty()) } }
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
                FilmPlayer(session, player, top, fullFilmState.fullFilm,
                    onFull = remember { { full: Boolean -> onFullFilmChange(fullFilmState, full) } })
            } else if (fullFilmState.fullFilm) fullFilmState.fullFilm = false

            // Live full-screen, unless a film is on top.
            if (fullLiveState.fullLive && top !is Route.Play) {
                val onLiveClose = remember { { fullLiveState.fullLive = false } }
                val onLiveFull = remember(session) { { route: Route.Play -> startOver(session, fullFilmState, fullLiveState, route) } }
                LiveFull(session, player, onLeave = onLiveClose, onStartOver = onLiveFull)
            }

            // Tells the window whenever either player enters or leaves full-screen.
            val windowControl = LocalWindow.current
            val windowKey = fullLiveState.fullLive || fullFilmState.fullFilm
            // The effect is keyed on the combined flag, so passing from live full-screen straight
            // to film full-screen keeps it true and the window is not toggled out and back in.
            LaunchedEffect(windowKey) { windowControl.setFullScreen(fullLiveState.fullLive || fullFilmState.fullFilm) }

            // The keyboard shortcuts overlay.
            if (shortcutsState.shortcuts) {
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

private fun homeSelect(
    session: Session,
    tabState: MutableState<Tab>,
): (Movie) -> Unit {
    // A page is pushed only when movieRoute gives a route, but the tab is reset to Home either
    // way.
    return { m -> if (movieRoute(m) != null) session.open(movieRoute(m)!!); tabState.value = Tab.Home }
}

private fun myListSelect(
    session: Session,
    tabState: MutableState<Tab>,
): (Movie) -> Unit {
    // Route.Local is put in place before the movie route is pushed, so the movie page sits
    // directly on Route.Local. The tab switches to Favourites even when the movie has no route.
    return { m -> if (movieRoute(m) != null) { while (session.back()) { }; session.open(movieRoute(m)!!) }; tabState.value = Tab.Favourites }
}

/** The detail page of a film. */
private fun movieRoute(m: Movie): Route? = Route.Movie(m.id)

private fun helpSelect(
    session: Session,
    tabState: MutableState<Tab>,
): (Tab) -> Unit {
    // The session is cleared after the tab changes, so no drill-down page stays open over the
    // chosen tab.
    return { dest -> tabState.value = dest; while (session.back()) { } }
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
    top: Route?,
    tabState: MutableState<Tab>,
    fullLiveState: MutableState<Boolean>,
    helpFromState: MutableState<Tab>,
) {
    // Box children stack in order, so later ones draw above earlier ones.
    Box(Modifier.fillMaxSize()) {
        // Root shell tab content.
        when (tabState.value) {
            Tab.Home -> CineHomeScreen(session, ShellGoTabHandler(session, tabState))
            Tab.Movies -> CineBrowseScreen(session, false)
            Tab.Series -> CineBrowseScreen(session, true)
            Tab.Favourites -> MyListScreen(
                session,
                player,
                {
                    // Leaving My List for Live always opens it in full-live mode.
                    setTab(tabState, Tab.Live)
                    fullLiveState.fullLive = true
                },
                ShellGoTabHandler(session, tabState)
            )
            // Unlike My List, this does not set full-live, so Live opens in whatever mode it was
            // last left in.
            Tab.Search -> CineSearchScreen(session, player, { setTab(tabState, Tab.Live) })
            // Live sits below the top bar.
            Tab.Live -> Box(Modifier.fillMaxSize().padding(top = Cj.navH)) {
                LiveScreen(session, player, fullLiveState.fullLive) {
                    fullLiveState.fullLive = true
                }
            }
            Tab.Account -> Column(Modifier.fillMaxSize()) { PageHeader(tr("Account")); Box(Modifier.fillMaxSize()) { AccountScreen(session) } }
            Tab.Settings -> Column(Modifier.fillMaxSize()) { PageHeader(tr("Settings")); Box(Modifier.fillMaxSize()) { SettingsScreen(session) } }
            Tab.Help -> HowToScreen(session, ShellHelpGoHandler(session, tabState), { goBack(session, tabState, helpFromState) })
        }
        // Drill-down page over the shell; Esc goes back.
        if (pageOpen) EscBox(onEsc = { session.back() }) { shellRouteContent(top!!, session) }
        // Top nav, drawn after the content and any drill-down page so it sits above them.
        // While a movie or show page is open, the matching tab is shown as selected.
        val navTab = when (top) {
            is Route.Movie -> Tab.Movies
            is Route.Show -> Tab.Series
            else -> tabState.value
        }
        // Back is offered on drill-down pages and on the non-root tabs.
        val backAction: (() -> Unit)? =
            if (pageOpen || tabState.value == Tab.Search || tabState.value == Tab.Account || tabState.value == Tab.Settings || tabState.value == Tab.Help)
                { { goBack(session, tabState, helpFromState) } } else null
        // helpFromState is only updated when Help is not already showing, so opening Help again
        // from Help still leaves Back pointing at the tab it was first opened from.
        TopNav(
            session, navTab,
            ShellGoTabHandler(session, tabState), ShellOpenHelpAction(tabState, helpFromState, session), backAction,
        )
        // Global hover-preview card.
        HoverCardHost(session)
        // Refresh note, centred just below the top bar.
        RefreshNote(session, Modifier.align(Alignment.TopCenter).padding(top = Cj.navH + 12.dp))
    }
}

// This file shows part of a larger set of top-level functions in the ui package. This part holds
// the shell's route content and handlers, and the actions of the adult-content PIN prompt.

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

internal fun selectTab(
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
    fullFilm.fullFilm = it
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
    fullFilm.fullFilm = true
    fullLive.fullLive = false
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

@Composable
private fun Preparing(s: Stage.Preparing) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    Image(painterResource("img/brand_logo.png"), null, Modifier.height(44.dp))
    Spacer(Modifier.height(34.dp))
    Spinner(size = 52.dp)
    Spacer(Modifier.height(26.dp))
    // A positive step switches to the three-row progress view. Zero or below shows s.text, or
    // "Loading…" when it is empty.
    Label(if (s.step > 0) "Getting your app ready" else s.text.ifEmpty { "Loading…" }, Type.xl)
    if (s.step > 0) {
        Spacer(Modifier.height(6.dp))
        Label("This happens once. Next time the app opens at once.", Type.md.copy(color = Pal.ink3))
        Spacer(Modifier.height(24.dp))
        // done is read by position (0 Channels, 1 Movies, 2 Series). A list shorter than three
        // leaves the rest unfinished instead of failing.
        listOf("Channels" to s.done.getOrNull(0), "Movies" to s.done.getOrNull(1), "Series" to s.done.getOrNull(2))
            .forEachIndexed { i, (name, done) ->
                Row(
                    Modifier.width(460.dp).padding(vertical = 5.dp)
                        .background(Pal.surface, RoundedCornerShape(14.dp))
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(Modifier.size(10.dp).background(
                        when {
                            done != null -> Pal.green
                            // step is 1-based, so step 2 marks Movies (index 1) as in progress. A
                            // finished row stays green even when it matches step.
                            i + 1 == s.step -> Pal.red
                            else -> Pal.line2
                        }, RoundedCornerShape(50)))
                    Spacer(Modifier.width(14.dp))
                    Label(name, Type.lg, Modifier.weight(1f))
                    // A non-null done entry is itself the status text.
                    Label(done ?: if (i + 1 == s.step) "Downloading…" else "Waiting",
                        Type.md.copy(color = if (done != null) Pal.green else Pal.ink3))
                }
            }
    }
}

@Composable
private fun TopRight(session: Session, modifier: Modifier) {
    val now = remember { mutableStateOf(Date()) }
    // Refresh the clock every 20 seconds.
    LaunchedEffect(Unit) {
        // The loop ends only when this effect is cancelled as TopRight leaves composition; keyed
        // on Unit, it never restarts for a new session.
        while (true) {
            now.value = Date()
            delay(20_000)
        }
    }

    Row(modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The click lambda is remembered per session, so passing a different session rebuilds it
        // instead of refreshing the old one.
        Pill(
            text = if (session.refreshing != null) "Refreshing…" else "Refresh",
            icon = "refresh", onClick = remember(session) { { session.refreshLists() } })
        Spacer(Modifier.width(18.dp))
        Label(Times.hm(now.value.time), Type.xl)
    }
}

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
    if (tab.value != Tab.Help) helpFrom.helpFrom = tab.value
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
        tab.value == Tab.Movies || tab.value == Tab.Series -> {
            while (session.back()) { /* back out of a playing film first */ }
            SectionSearch.ask++
        }
        // While a channel plays full-screen, search falls through to the global page.
        tab.value == Tab.Live && !fullLive.fullLive -> LiveSearch.ask++ // guide search
        else -> go(session, tab, Tab.Search)                             // global search
    }
}

private fun guideFileFor(session: Session, id: Int) =
    guideFile(session, id)

/** Hooks due reminders up to play their channel live, full-screen. */
private fun DisposableEffectScope.reminderEffect(session: Session, player: Player, tab: MutableState<Tab>, fullLive: MutableState<Boolean>): DisposableEffectResult {
    // Both hooks are replaced each time the effect runs, and reset to no-ops on dispose.
    ReminderAct.watch = { r ->
        onReminder(session, player, tab, fullLive, r)
    }
    StartOverNow.backFull = { fullLive.fullLive = true }
    return ShellHooksReset()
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
    tab.value == Tab.Help && HowTo.guide != null -> { HowTo.guide = null; true }  // open a card → drill out of it first
    tab.value == Tab.Help -> { go(session, tab, helpFrom.helpFrom); true }        // Back returns to where you came from
    tab.value != Tab.Home -> { go(session, tab, Tab.Home); true }
    else -> false
}

private fun DisposableEffectScope.handlerEffect(
    session: Session, escDown: BooleanArray, focus: FocusManager,
    tab: MutableState<Tab>, helpFrom: MutableState<Tab>, fullLive: MutableState<Boolean>, shortcuts: MutableState<Boolean>
): DisposableEffectResult {
    AppKeys.handler = ShellKeyHandler(session, escDown, focus, tab, helpFrom, fullLive, shortcuts)
    return AppKeyHandlerReset()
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


@Composable
private fun noticePromptBody(text: String, onOk: () -> Unit) {
    Box(
        Modifier.fillMaxSize().background(Color(0xD907090F)),
        contentAlignment = Alignment.Center
    ) {
        // Modifier order matters: background and border are drawn at the full 640dp width, and the
        // padding that follows insets the content inside that frame.
        Column(
            Modifier.width(640.dp)
                .background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                .padding(34.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon("mega", 22.dp, NoticeAmber)
                Spacer(Modifier.width(10.dp))
                Label("MESSAGE FROM ZALRIZO", Type.xs.copy(color = NoticeAmber, fontWeight = FontWeight.ExtraBold))
            }
            Spacer(Modifier.height(14.dp))
            // Messages longer than eight lines are cut off.
            Label(text, Type.xl.copy(fontSize = 24.sp), lines = 8)
            Spacer(Modifier.height(22.dp))
            Pill("OK", primary = true, onClick = onOk)
        }
    }
}

/**
 * Content of a device notice: a dimmed full-size backdrop with a centred card holding the message,
 * the primary pill and, when [other] is given, a secondary pill.
 */
@Composable
private fun deviceNoteContent(
    text: String,
    ok: String?,
    onOk: () -> Unit,
    other: String?,
    onOther: (() -> Unit)?,
) {
    // The backdrop colour is ARGB, so alpha 0xD9 (217/255, about 85% opaque) dims the screen
    // behind the card while it stays faintly visible.
    Box(Modifier.fillMaxSize().background(Color(0xD907090F)), contentAlignment = Alignment.Center) {
        // Padding comes after background and border, so the 34dp gap sits inside the drawn card
        // rather than around it.
        Column(
            modifier = Modifier
                .width(600.dp)
                .background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                .padding(34.dp),
        ) {
            Label(text, style = Type.xl.copy(fontSize = 22.sp), lines = 6)
            Spacer(Modifier.height(22.dp))
            Row {
                Pill(text = ok ?: "OK", primary = true, onClick = onOk)
                if (other != null) {
                    // The gap lives inside the check so a lone primary pill leaves no trailing
                    // space.
                    Spacer(Modifier.width(10.dp))
                    Pill(text = other, onClick = onOther ?: onOk)
                }
            }
        }
    }
}

/** The tabs the top bar offers, in order. */
private val NAV_TABS = listOf(Tab.Home, Tab.Live, Tab.Movies, Tab.Series, Tab.Favourites, Tab.Search)

/**
 * The top bar over every tab: back (where there is one), the logo, the tabs, then refresh and the
 * clock, help, account, settings and the profile, which opens the profile picker.
 */
@Composable
fun TopNav(session: Session, tab: Tab, onTab: (Tab) -> Unit, onHelp: () -> Unit, back: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().height(Cj.navH)
            .background(if (NavScroll.scrolled || tab == Tab.Live) Cj.nav else Color.Transparent)
            .onFocusChanged { NavFocus.has = it.hasFocus }
            .padding(horizontal = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (back != null) { RoundIcon("arrow_back", tip = "Back", onClick = back); Spacer(Modifier.width(16.dp)) }
        Image(painterResource("img/brand_logo.png"), null, Modifier.height(30.dp))
        Spacer(Modifier.width(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (t in NAV_TABS) Pill(t.label, selected = t == tab) { onTab(t) }
        }
        Spacer(Modifier.weight(1f))
        TopRight(session, Modifier)
        Spacer(Modifier.width(18.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundIcon("help", tip = "How to use", onClick = onHelp)
            RoundIcon("account", tip = "Account") { onTab(Tab.Account) }
            RoundIcon("settings", tip = "Settings") { onTab(Tab.Settings) }
            Pressable({ session.pickingProfile = true }) { p ->
                Avatar(session.profile.avatar, 42.dp, ring = p.lit, kids = session.profile.kids)
            }
        }
    }
}

/** Title of a page that sits below the top bar (Account, Settings). */
@Composable
fun PageHeader(title: String) {
    Label(title, Type.hero, Modifier.padding(start = Cj.pad, top = Cj.navH + 8.dp, bottom = 18.dp))
}

/** Every keyboard shortcut on one card; a click or Esc closes it. */
@Composable
fun ShortcutsOverlay(onClose: () -> Unit) {
    DisposableEffect(onClose) { MenuEsc.add(onClose); onDispose { MenuEsc.remove(onClose) } }
    Box(
        Modifier.fillMaxSize().background(Color(0xD907090F)).pointerInput(onClose, shortcutsOverlayTapHandler(onClose)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(980.dp).background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
                .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                .pointerInput(Unit, ShortcutsOverlayIgnoreTapHandler).padding(34.dp),
        ) {
            Label("Keyboard shortcuts", Type.xl)
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(34.dp)) {
                Column(Modifier.weight(1f)) {
                    SettingsBlocks.generalShortcuts(this)
                    Spacer(Modifier.height(18.dp))
                    SettingsBlocks.fullScreenShortcuts(this)
                }
                Column(Modifier.weight(1f)) {
                    SettingsBlocks.liveTvShortcuts(this)
                    Spacer(Modifier.height(18.dp))
                    SettingsBlocks.filmShortcuts(this)
                }
            }
        }
    }
}
