package com.zalrizo.desktop.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Log
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.Reminders
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.StartOver
import com.zalrizo.desktop.data.StartOvers
import com.zalrizo.desktop.data.bestFirst
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.copyLabel
import com.zalrizo.desktop.data.normForSearch
import com.zalrizo.desktop.play.Player
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val RECENT = "*recent"
private const val ALL = "*all"
private const val FAVS = "*fav"

private const val CATCHUP = "*catchup"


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
                    copies.forEach { keepRowGuidesLaunch(session, it) }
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
    // Keyed on player: a copy that shows no picture hands over to the next one of its family.
    DisposableEffect(player) {
        player.nextCopy = { key ->
            val next = key.removePrefix("l").toIntOrNull()?.takeIf { key.startsWith("l") }?.let { CopyPick.next(session, it) }
            if (next != null) watchChannel(session, player, next, true)
            next != null
        }
        CopyWatchDisposable(player)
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

@Composable
fun CopyNote(modifier: Modifier) {
    var show by remember { mutableStateOf(false) }
    // Shows the note for six seconds each time a new note time is set.
    LaunchedEffect(CopyPick.noteAt) {
        // A change to noteAt cancels this effect mid-delay and restarts it, so the six seconds
        // count from the latest note. A zero or negative noteAt leaves the note hidden.
        if (CopyPick.noteAt > 0) { show = true; delay(6000); show = false }
    }
    // Returning early keeps the pill out of the layout entirely, so it takes no space while
    // hidden.
    if (!show) return
    Row(
        modifier
            .background(Color(0xE00A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("refresh", 16.dp)
        Spacer(Modifier.width(10.dp))
        Label(CopyPick.note, Type.md)
    }
}

@Composable
private fun SmallPill(text: String, icon: String, onClick: () -> Unit) {
    Pressable(onClick) { p -> smallPillContent(icon, text, p) }
}

@Composable
private fun PreviewBar(session: Session, player: Player, playing: Channel, tracks: Boolean, onTracks: () -> Unit, onGuide: () -> Unit, onFull: () -> Unit) {
    // Switches to the channel d steps away from the one playing.
    fun zap(d: Int) = previewBarZap(session, player, playing, d)

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The "next" glyph is mirrored so one icon also serves as "previous", which steps back one
        // channel.
        BarButton("next", mirror = true) { zap(-1) }
        // The icon follows player.playing each time this bar recomposes.
        BarButton(if (player.playing) "pause_fill" else "play_fill", strong = true) { player.toggle() }
        BarButton("next") { zap(1) }
        Spacer(Modifier.width(6.dp))
        Volume(player, Modifier)
        // This weighted spacer takes the leftover width, pushing the guide, subtitle and picture
        // buttons to the right edge.
        Spacer(Modifier.weight(1f))
        BarButton("guide") { onGuide() }
        BarButton("subs", on = tracks) { onTracks() }
        BarButton("picture") { onFull() }
    }
}

@Composable
private fun BarButton(icon: String, mirror: Boolean = false, strong: Boolean = false, on: Boolean = false, onClick: () -> Unit) {
    Pressable(onClick) { p -> barButtonContent(on, strong, icon, mirror, p) }
}

@Composable
private fun InlineTracks(player: Player, onClose: () -> Unit) {
    val t = player.tracksTick
    val ready = player.ready
    // Keyed on the tick and the ready flag, so both lists are re-read whenever either changes.
    // Without these keys they would keep their first result.
    val audio = remember(t, ready) { player.audioTracks() }
    val subs = remember(t, ready) { player.subtitleTracks() }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Label("AUDIO", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(6.dp))
            // With no tracks, a checked placeholder row whose click does nothing keeps the column
            // from rendering empty.
            if (audio.isEmpty()) PanelRow("Default", selected = true) {}
            audio.forEach { tr -> PanelRow(tr.label, selected = tr.selected) { player.chooseAudio(tr) } }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Label("SUBTITLES", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(6.dp))
            if (subs.isEmpty()) PanelRow("Off", selected = true) {}
            subs.forEach { tr ->
                PanelRow(tr.label, selected = tr.selected) {
                    // A track with a negative id is passed to chooseSubtitles as null instead of
                    // as the track itself.
                    player.chooseSubtitles(if (tr.id < 0) null else tr)
                }
            }
        }
        Pill("Done", primary = true, onClick = onClose)
    }
}

/** Short resolution tag for the best of [copies]; empty when there is none or the label is not a resolution. */
fun qualityBadge(copies: List<Channel>): String =
    if (copies.isEmpty()) ""
    else when (copyLabel(bestFirst(copies).first())) {
        "HD · saves data", "HD" -> "HD"
        "4K" -> "4K"
        "8K" -> "8K"
        "SD" -> "SD"
        "Full HD" -> "FHD"
        else -> ""
    }

@Composable
fun LiveBadge(modifier: Modifier = Modifier, size: TextUnit = 10.sp) {
    Row(
        modifier
            .background(Pal.red, RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(5.dp).clip(CircleShape).background(Pal.white))
        Spacer(Modifier.width(4.dp))
        Label("LIVE", Type.xs.copy(color = Pal.white, fontSize = size, fontWeight = FontWeight.ExtraBold))
    }
}

/** One channel row. [onClick] runs on a single click, [onDouble] on a double click. */
@Composable
internal fun ChannelRow(
    c: Channel,
    highlighted: Boolean,
    playing: Boolean,
    fav: Boolean,
    path: String? = null,
    copies: List<Channel>? = null,
    minute: Long = 0,
    catchupDays: Int? = null,
    daysPill: Boolean = false,
    onClick: () -> Unit,
    onDouble: () -> Unit,
    onFav: () -> Unit,
) {
    // Quality chip: one verdict over every copy, or over the channel itself when no copies are given.
    val badge = remember(copies, c.id, CopyStats.version) { qualityBadge(copies ?: listOf(c)) }
    // Guide lookup at the later of `minute` and the current time; reading the tick recomposes on guide updates.
    EpgNow.tick
    // With no guide entry, now and next stay null and the guide line below is not drawn.
    val epg = EpgNow.of(c.id)
    // Minute offset converted to epoch seconds; the later of it and the wall clock wins, so the
    // default of 0 always means now. For example, minute = 29,000,000 gives 1,740,000,000 s, which
    // is used only if that is not yet past.
    val t = maxOf(minute * 60, System.currentTimeMillis() / 1_000)
    val now = epg?.let { LocalGuide.onAt(it, t) }
    val next = epg?.let { LocalGuide.nextOf(it, t) }
    // Dark text on the highlighted background, white otherwise.
    val ink = if (highlighted) Color(0xFF07090F) else Pal.white
    // A single click and a double click go to separate handlers.
    ChannelRow(c, path, now, next, t, playing, fav, highlighted, ink, catchupDays, daysPill, badge, onFav, onClick, onDouble)
}

/**
 * The guide for one channel: the programmes that have not finished yet, at most [rows].
 *
 * With [remind] a programme that has *not* started yet can be pressed to set or clear a
 * reminder, and one already set shows it.
 */
@Composable
fun Guide(session: Session, c: Channel, rows: Int, remind: Boolean = false) {
    // Keyed on the channel id, so switching channel shows the placeholder instead of the last
    // channel's guide.
    var guide by remember(c.id) { mutableStateOf<List<Epg>?>(null) }

    // From the saved guide when one was loaded; otherwise asked from the server with the
    // session's credentials, and an empty guide when that fails.
    LaunchedEffect(c.id, LocalGuide.version) {
        val st = guideFile(session, c.id)
        if (st != null) { guide = st; return@LaunchedEffect }
        // Without credentials the guide stays null and the placeholder remains.
        val cr = session.cred ?: return@LaunchedEffect
        guide = runCatching { withContext(Dispatchers.IO) { loadGuideEpg(cr, c, rows) } }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
    }

    // Seconds, the same unit as the programme start and stop times. For example, 1_700_000_000_123
    // ms becomes 1_700_000_000. It is read again on each recomposition.
    val now = System.currentTimeMillis() / 1000 // in seconds
    val g = guide
    when {
        g == null -> Label("…", Type.sm.copy(color = Pal.ink4))
        g.isEmpty() -> Label("No guide for this channel", Type.sm.copy(color = Pal.ink3))
        else -> Column {
            if (remind) {
                Label(
                    "Click a programme that has not started to be reminded when it starts.",
                    Type.xs.copy(color = Pal.ink4), Modifier.padding(bottom = 6.dp), lines = 2,
                )
            }
            // Finished programmes are dropped before the limit, so [rows] counts only unfinished
            // ones. With 5 rows and 2 finished at the top, the next 5 unfinished are shown.
            g.filter { it.stop > now }.take(rows).forEachIndexed { i, e ->
                // Only a programme that has not started can be set.
                val canSet = remind && Reminders.canSet(e.start, now)
                // Checked only when one can be set, so a programme that has started never shows a
                // bell as set.
                val set = canSet && session.hasReminder(c.id, e.start)
                // Only programmes that can take a reminder are pressable and highlight under the
                // cursor.
                if (canSet) {
                    // Remembered per session, channel and programme.
                    val toggle = remember(session, c, e) {
                        { session.toggleReminder(reminderOf(c, e)) }
                    }
                    Pressable(onClick = toggle, Modifier.fillMaxWidth()) { p -> guideLine(remind, i, e, now, set, canSet, p) }
                } else {
                    guideLine(remind, i, e, now, set, canSet, false)
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
            }
        }
    }
}

// Search field in a rounded pill on the surface colour, with a clear button once text is entered.
@Composable
fun SearchBox(
    value: String, hint: String,
    focus: FocusRequester? = null,
    onFocus: ((Boolean) -> Unit)? = null,
    onChange: (String) -> Unit,
) {
    // Fifty percent corners make a full pill at any height.
    val shape = RoundedCornerShape(50)
    Row(
        Modifier
            .fillMaxWidth()
            .background(Pal.surface, shape)
            .border(1.dp, Pal.line2, shape)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("search", size = 16.dp, tint = Pal.ink3)
        Spacer(Modifier.width(10.dp))
        // Weight takes the leftover width, keeping the clear button at the right edge.
        Box(Modifier.weight(1f)) {
            // BasicTextField has no placeholder, so the hint is drawn first in the same Box and
            // the field sits over it; it shows only while value is empty.
            if (value.isEmpty()) Label(hint, Type.md.copy(color = Pal.ink4, fontWeight = FontWeight.SemiBold))
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = Type.md,
                cursorBrush = SolidColor(Pal.red),
                modifier = Modifier.fillMaxWidth()
                    .then(if (focus != null) Modifier.focusRequester(focus) else Modifier)
                    .then(if (onFocus != null) Modifier.onFocusChanged { onFocus(it.isFocused) }
                          else Modifier),
            )
        }
        if (value.isNotEmpty()) {
            // Clearing goes through onChange, so the caller's state empties, which hides this
            // button and brings back the hint.
            Pressable(onClick = { onChange("") }) {
                Icon("x", size = 16.dp, tint = Pal.ink3)
            }
        }
    }
}

// Error box drawn over the live player when playback fails or every screen of the plan is busy.
@Composable
fun BoxScope.ErrorBox(player: Player) {
    Column(
        Modifier.align(Alignment.Center)
            .background(Color(0xCC000000), RoundedCornerShape(14.dp)).padding(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val screens = player.busyScreens
        // A busy-screens count takes priority over any error text.
        if (screens > 0) {
            Icon("tv", 28.dp)
            Spacer(Modifier.height(10.dp))
            Label("Playing on another screen", Type.lg)
            Spacer(Modifier.height(6.dp))
            Label(
                if (screens == 1) tr("Your plan allows 1 screen and it's in use. Stop it on the other device, then try again.")
                else trf("Your plan allows %d screens and they're all in use. Stop one on another device, then try again.", screens),
                Type.md.copy(color = Pal.ink2, textAlign = TextAlign.Center),
                lines = 3, modifier = Modifier.widthIn(max = 460.dp),
            )
        } else {
            // A null error shows an empty label, but retry stays available.
            Label(player.error ?: "", Type.md, lines = 2)
        }
        Spacer(Modifier.height(12.dp))
        Pill("Try again", icon = "refresh") { player.retry() }
    }
}

/** A short HD / FHD / 4K / SD badge for a concrete video size. */
fun qualityOf(w: Int, h: Int): String = when {
    // Tiers are tested highest first, and either side alone qualifies, so letterboxed frames still
    // rank by their larger side: 1920x800 gives FHD.
    w >= 3000 || h >= 2000 -> "4K"
    w >= 1800 || h >= 1000 -> "FHD"
    w >= 1200 || h >= 700 -> "HD"
    // A width of zero or less gives an empty badge, unless the height alone reaches a higher tier.
    w > 0 -> "SD"
    else -> ""
}

/**
 * Full-screen live playback with the channel overlay and remote-key handling.
 */
@Composable
fun LiveFull(
    session: Session,
    player: Player,
    onLeave: () -> Unit,
    onStartOver: ((Route.Play) -> Unit)? = {},
) {
    val lib = session.live
    // The key is the playing id with its "l" prefix dropped; a key that does not parse as a number
    // leaves no playing channel.
    val playing = player.playingKey?.removePrefix("l")?.toIntOrNull()
        ?.let { lib?.byId(session.liveData?.rowId(it) ?: it) }
    // Recomputed only when the live data or the favourites change; without live data the raw
    // favourites are used.
    val favs = remember(session.liveData, session.favs) {
        session.liveData?.let { favRows(session, it) } ?: session.favs.toSet()
    }
    // Starting at composition time shows the bar for its first 4 seconds.
    val shownAtState = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var shownAt by shownAtState
    val paneState = remember { mutableStateOf(LPane.None) }
    var pane by paneState
    // Only the picture modes 0 to 2 are accepted; other stored values are clamped.
    val pictureState = remember { mutableIntStateOf(session.settings.picture.coerceIn(0, 2)) }
    var picture by pictureState
    var tick by remember { mutableLongStateOf(0L) } // half-second clock for the bar's auto-hide and the start-over refresh
    LaunchedEffect(Unit) {
        while (true) {
            delay(500)
            tick = System.currentTimeMillis()
        }
    }
    // the bar shows for a few seconds after any key while no pane is open, or while
    // playback has an error
    val bar = (pane == LPane.None && tick - shownAt < 4_000) || player.error != null

    // While the bar is visible, ask for the catch-up table of the playing channel's
    // replay copy so the Start-over button can appear.
    val cuCopy = playing?.let { session.liveData?.catchupOf(it) }
    // Keyed on bar, so the table is asked for again each time the bar reappears.
    LaunchedEffect(cuCopy?.id, bar) {
        if (bar && cuCopy != null) session.cred?.let { CatchupTables.want(it, cuCopy.id) }
    }
    val cuTick = CatchupTables.tick
    // Keyed on tick / 30_000, so the button is recomputed at most once per 30-second bucket (e.g.
    // 59_500 and 60_000 fall in buckets 1 and 2), or when a catch-up table arrives.
    val startOver = remember(cuCopy?.id, playing?.id, cuTick, tick / 30_000) {
        if (cuCopy == null || playing == null) {
            null
        } else {
            // The guide and start-over lookups work in epoch seconds.
            val now = System.currentTimeMillis() / 1_000
            StartOvers.of(
                CatchupTables.of(cuCopy.id),
                (guideFile(session, playing.id) ?: EpgNow.of(playing.id))
                    ?.let { LocalGuide.onAt(it, now) },
                now,
            )
        }
    }

    val keys = remember { FocusRequester() }
    // take the keyboard focus back whenever no pane is open
    LaunchedEffect(pane) {
        // requestFocus throws if the requester is not yet attached to a node; that failure is
        // ignored.
        if (pane == LPane.None) runCatching { keys.requestFocus() }
    }
    // Escape acts on key-up, and only after its key-down was seen here
    var escDown by remember { mutableStateOf(false) }
    val prevState = remember { mutableStateOf<Channel?>(null) }
    var prev by prevState // the channel Back returns to
    val typedState = remember { mutableStateOf("") }
    var typed by typedState // channel-number entry
    // commit a typed number: after a short idle, or instantly on Enter
    LaunchedEffect(typed) {
        if (typed.isEmpty()) return@LaunchedEffect
        delay(1_500)
        tuneTyped(playing, session, player, typedState, prevState, shownAtState)
    }
    val liveKeys = remember(onLeave, playing, session, player) {
        fn@{ ev: KeyEvent ->
            // Escape closes the open pane, or leaves, when it is released
            if (ev.key == Key.Escape) {
                // Only a release whose press was seen here acts, so an Escape pressed while
                // another element had focus does not also close or leave on its release.
                if (ev.type == KeyEventType.KeyDown) escDown = true
                else if (escDown) {
                    escDown = false
                    if (pane != LPane.None) pane = LPane.None else onLeave()
                }
                return@fn true
            }
            // Key-ups other than Escape are not consumed.
            if (ev.type != KeyEventType.KeyDown) return@fn false
            shownAt = System.currentTimeMillis() // any key wakes the overlay
            when {
                ev.key == Key.Backspace -> {
                    if (pane != LPane.None) pane = LPane.None
                    else if (prev != null) {
                        // Re-read because a delegated var is not smart-cast; returning here still
                        // consumes the key.
                        val back = prev ?: return@fn true
                        // stay in the current list when it still holds that channel
                        val list = LiveNow.list.takeIf { xs -> xs.any { it.id == back.id } }
                            ?: listOf(back)
                        watchChannel(session, player, back, list)
                        // Swapping with the current channel lets repeated Backspace toggle between
                        // two channels.
                        prev = playing
                        shownAt = System.currentTimeMillis()
                    } else onLeave()
                    true
                }
                // the start key opens the channel list
                ev.key == startKey && pane == LPane.None -> { pane = LPane.Channels; true }
                // Returning false lets the event reach the open pane.
                pane != LPane.None -> false // the pane handles its own keys
                ev.isFullScreenKey() -> { onLeave(); true }
                // digits type a channel number, committed by Enter (or after a short idle)
                ev.digit() >= 0 -> { if (typed.length < 5) typed += ev.digit(); true }
                (ev.key == Key.Enter || ev.key == Key.NumPadEnter) && typed.isNotEmpty() -> {
                    tuneTyped(playing, session, player, typedState, prevState, shownAtState)
                    true
                }
                // channel up / down
                ev.key == Key.DirectionUp || ev.key == Key.PageUp -> { zap(playing, session, player, prevState, shownAtState, -1); true }
                ev.key == Key.DirectionDown || ev.key == Key.PageDown -> { zap(playing, session, player, prevState, shownAtState, 1); true }
                // mute / volume
                ev.key == Key.M -> { player.toggleMute(); true }
                // The volume moves in steps of 5 from the player's current level, and no limit is
                // applied here.
                ev.key == Key.Plus || ev.key == Key.Equals || ev.key == Key.NumPadAdd -> { player.volume = player.level + 5; true }
                ev.key == Key.Minus || ev.key == Key.NumPadSubtract -> { player.volume = player.level - 5; true }
                else -> true
            }
        }
    }
    // the key listener reads the latest handler through State, so it is installed only once
    val liveKeysNow = rememberUpdatedState(liveKeys)
    DisposableEffect(Unit) {
        keysEffect(liveKeysNow)
    }
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
        VideoSurface(
            player,
            Modifier.fillMaxSize(),
            picture,
        )
        VideoLayer {
            overlayContent(
                keys = keys,
                player = player,
                onLeave = onLeave,
                liveKeys = liveKeys,
                shownAt = shownAtState,
                pane = paneState,
                session = session,
                bar = bar,
                playing = playing,
                favs = favs,
                typed = typedState,
                startOver = startOver,
                cuCopy = cuCopy,
                onStartOver = onStartOver,
                prev = prevState,
                picture = pictureState,
            )
        }
    }
}

// Shows a short note after the picture was switched to another server and hides it again
// a few seconds later.
@Composable
fun ServerNote(player: Player, modifier: Modifier) {
    var show by remember { mutableStateOf(false) }
    // React per occurrence (timestamp), so a re-switch re-shows (state Int/Bool alone won't signal).
    LaunchedEffect(player.switchedAt) {
        // A switchedAt of 0 means no switch yet. The 3-second window stops an older switch from
        // showing again when this note re-enters composition with show reset to false.
        if (player.switchedAt > 0 && System.currentTimeMillis() - player.switchedAt < 3000) {
            // A new switchedAt cancels this effect mid-delay and starts a fresh one, so each
            // switch gets its own full 6 seconds.
            show = true; delay(6000); show = false
        }
    }
    // The timer keeps running while other screens are open, so a note whose 6 seconds pass behind
    // them never appears.
    if (!show || player.busyScreens > 0) return
    val server = player.switchedTo ?: return
    val text = if (player.switchedByViewer)
        trf("Switched to the %s server", tr(server))
    else
        trf("Picture froze · switched to the %s server", tr(server))
    Row(
        modifier
            .background(Color(0xE00A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("server", 16.dp)
        Spacer(Modifier.width(10.dp))
        Label(text, Type.md)
        Spacer(Modifier.width(8.dp))
        Label("✓", Type.md.copy(color = Pal.green))
    }
}

// Auto-hides after a few seconds; shown once per stream when playback is seen struggling
// and another server is available.
@Composable
fun StruggleHint(player: Player, session: Session, modifier: Modifier) {
    val key = player.playingKey
    var shownFor by remember { mutableStateOf<String?>(null) }
    var show by remember { mutableStateOf(false) }
    val struggling = player.struggling
    // Restarts whenever struggling or the stream key changes, cancelling any pending delay, so a
    // recovery or stream change mid-countdown re-evaluates visibility at once.
    LaunchedEffect(struggling, key) {
        // Reads player.struggling live rather than the captured value; skipped when no other
        // server exists.
        if (player.struggling && key != null && shownFor != key && session.otherServer() != null) {
            // Recorded before the delay, so the hint counts as shown for this key even if the
            // countdown is cancelled.
            shownFor = key
            show = true
            delay(8000)
            show = false
        } else if (!player.struggling) show = false
    }
    // The 6-second check reads the clock only when this recomposes, so it does not trigger a
    // redraw by itself.
    if (!show || player.busyScreens > 0 || System.currentTimeMillis() - player.switchedAt < 6000L) return
    Row(
        modifier
            .background(Color(0xE00A0C14), RoundedCornerShape(50))
            .border(1.dp, Color(0x24FFFFFF), RoundedCornerShape(50))
            .padding(horizontal = 18.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("server", 16.dp)
        Spacer(Modifier.width(10.dp))
        Label(tr("Buffering? Try another server: More › Change server"), Type.md)
    }
}


/** Panel docked to the right edge over a dimmed scrim; tapping the scrim calls [onClose]. */
@Composable
fun BoxScope.SidePanel(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    // Declared first so the scrim sits beneath the panel and covers the whole parent, so a tap
    // anywhere outside the panel closes it.
    Box(Modifier.fillMaxSize().background(Color(0x7307090F))
        .pointerInput(Unit) { detectTapGestures { onClose() } })
    // Declared after the scrim so it draws on top and receives pointer events before the scrim.
    Column(
        Modifier.align(Alignment.CenterEnd).width(420.dp).fillMaxHeight()
            .background(Color(0xFA0D1019))
            // Swallows pointer events so taps inside the panel do not reach the scrim.
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } }
            .padding(26.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight takes the width left over, pinning the close button to the panel's right
            // edge.
            Label(title, Type.xl, Modifier.weight(1f))
            RoundIcon("close", onClick = onClose, size = 36.dp)
        }
        Spacer(Modifier.height(16.dp))
        content()
    }
}

// Content of the small pill and the bar button, and the channel stepping of the preview bar.

/* ───────────────────────────────── Live screen ───────────────────────────────── */

// ── small shared bits ──

@Composable
private fun smallPillContent(icon: String, text: String, p: Press) {
    val lit = p.lit
    val b = if (lit) Pal.bg else Pal.ink3
    Row(
        Modifier.background(if (lit) Pal.white else Color.Transparent, RoundedCornerShape(50))
            .border(1.dp, if (lit) Pal.white else Pal.line2, RoundedCornerShape(50))
            .padding(horizontal = 12.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, 13.dp, b)
        Spacer(Modifier.width(6.dp))
        Label(text, Type.xs.copy(color = b, fontSize = 12.sp, fontWeight = FontWeight.Bold))
    }
}

// Steps d channels through the now-playing list, wrapping around at either end.
private fun previewBarZap(session: Session, player: Player, playing: Channel, d: Int) {
    val list = LiveNow.list
    val i = list.indexOfFirst { it.id == playing.id }
    // With fewer than two channels there is nowhere to step. If the playing channel is not in the
    // list, i is -1 and nothing happens.
    if (list.size < 2 || i < 0) return
    // Adding list.size keeps the index non-negative, since Kotlin's % keeps the sign of the left
    // side, so stepping back from the first channel wraps to the last. For example, i = 0, d = -1
    // and size 5 give (0 - 1 + 5) % 5 = 4. This holds only for d no lower than -size.
    val n = list[(i + d + list.size) % list.size]
    watchChannel(session, player, n, list)
}

@Composable
private fun barButtonContent(on: Boolean, strong: Boolean, icon: String, mirror: Boolean, p: Press) {
    // The on and strong flags show the lit look even without a press.
    val lit = p.lit || on || strong
    val bg = if (lit) Pal.white else Pal.surface
    val b = if (lit) Pal.bg else Pal.white
    // When mirror is set, scaleX = -1 flips the icon horizontally inside the same 40dp circle.
    Box(Modifier.size(40.dp).background(bg, RoundedCornerShape(50))
        .border(1.dp, if (lit) Pal.white else Pal.line2, RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, 18.dp, b, if (mirror) Modifier.graphicsLayer(scaleX = -1f) else Modifier) }
}

// Channel card height and shape.
private val CARD_H = 84.dp
private val CARD = RoundedCornerShape(18.dp)

/** A channel card row: logo tile, the name line with favourite star and badge, the now/next guide
 *  (or a path), and the catch-up days pill; a ring marks the playing channel. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
private fun ChannelRow(c: Channel, path: String?, now: Epg?, next: Epg?, t: Long,
                       playing: Boolean, fav: Boolean, highlighted: Boolean, ink: Color,
                       catchupDays: Int?, daysPill: Boolean, badge: String, onFav: () -> Unit,
                       onClick: () -> Unit, onDouble: (() -> Unit)? = null) {
    Pressable(onClick, onDoubleClick = onDouble) { p ->
        val base = when { highlighted -> Pal.white; p.lit -> Color(0xFF191D29); else -> Color(0xFF10131C) }
        Row(Modifier.fillMaxWidth().height(CARD_H).clip(CARD).background(base)
            .ring(playing, 2.dp, if (highlighted) Pal.red else Color(0x8CFF2B2B), CARD)
            .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The frame is 8dp taller than the 56dp logo tile; that top strip gives the live badge
            // room to sit above the tile.
            Box(Modifier.size(76.dp, 64.dp), contentAlignment = Alignment.TopStart) {
                // Dark logo tile aligned to the bottom, so every row's logo sits on the same baseline.
                Box(Modifier.align(Alignment.BottomStart).size(76.dp, 56.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (highlighted) Color(0xFF07090F) else Color(0xFF0B0E17))
                    .border(1.dp, Color(0x0FFFFFFF), RoundedCornerShape(12.dp)), contentAlignment = Alignment.TopStart) {
                    Picture(c.logo, 76.dp, 56.dp, Modifier.fillMaxSize().padding(6.dp), ContentScale.Fit)
                }
                if (playing) LiveBadge(Modifier.align(Alignment.TopStart).padding(start = 5.dp), 9.sp)
                if (catchupDays != null) CatchupMark(Modifier.align(Alignment.BottomEnd), 20.dp)
            }
            Spacer(Modifier.width(16.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // Name line in the ink colour; the channel number shows beside it when set.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A number of zero or less is treated as unset.
                    if (c.num > 0) { Label("${c.num}", Type.sm.copy(color = ink.copy(alpha = 0.55f), fontWeight = FontWeight.Bold)); Spacer(Modifier.width(8.dp)) }
                    // Weight pushes the star and badge to the end of the line.
                    Label(channelTitle(c.name), Type.md.copy(color = ink.copy(alpha = 0.85f), fontWeight = FontWeight.ExtraBold),
                        Modifier.weight(1f))
                    // The star only shows when it's relevant: the channel is a favourite or the
                    // row is lit; idle and un-favourited, it hides entirely.
                    if (fav || p.lit) {
                        Spacer(Modifier.width(6.dp))
                        // The star has its own press target and lit state (fp), separate from the
                        // row's p.
                        Pressable(onFav) { fp ->
                            if (fav) channelStarIcon(fav, ink, fp)
                            else Label("★", Type.md.copy(color = ink.copy(alpha = if (fp.lit) 0.92f else 0.45f)))
                        }
                    }
                    // Optional badge pill at the end of the name line.
                    if (badge.isNotEmpty()) {
                        Spacer(Modifier.width(8.dp))
                        Label(badge, Type.xs.copy(color = ink, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold),
                            Modifier.background(if (highlighted) Color(0x1407090F) else Color(0x1AFFFFFF),
                                RoundedCornerShape(5.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
                    }
                }
                // A path replaces the guide lines entirely; now/next only render when path is
                // null.
                if (path != null) { Spacer(Modifier.height(4.dp)); Label(path, Type.xs.copy(color = ink.copy(alpha = 0.6f), fontSize = 12.sp)) }
                else if (now != null) {
                    Spacer(Modifier.height(3.dp)); Label(guideTitle(now.title), Type.md.copy(color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
                    Spacer(Modifier.height(5.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f).height(3.dp).background(if (highlighted) Color(0x2607090F) else Color(0x1FFFFFFF), RoundedCornerShape(2.dp))) {
                            // Fraction of the current show elapsed; for example start 1000, stop
                            // 4600 and t 2800 give 1800 / 3600 = 0.5. The duration is floored at 1
                            // so a zero-length entry cannot divide by zero. The result is clamped
                            // to 0.02..1 so a just-started show still shows a sliver and an
                            // overrun never exceeds full width.
                            Box(Modifier.fillMaxWidth(((t - now.start).toFloat() / (now.stop - now.start).coerceAtLeast(1L)).coerceIn(0.02f, 1f)).height(3.dp).background(Pal.red, RoundedCornerShape(2.dp)))
                        }
                        Spacer(Modifier.width(12.dp)); Label(trf("%s left", guideSpan(now.stop - t)), Type.xs.copy(color = ink.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold))
                    }
                    if (next != null) {
                        Spacer(Modifier.height(4.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Guide start is multiplied by 1000 before Times.hm, while t is
                            // compared with start and stop unscaled above, so t must stay in the
                            // same unit as the guide times.
                            Label(tr("Next") + " " + (Times.hm(next.start * 1000)), Type.xs.copy(color = ink.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold))
                            // With fill = false the title takes only the width it needs, up to
                            // what is left after the "Next" time.
                            Label(" · " + guideTitle(next.title), Type.xs.copy(color = ink.copy(alpha = 0.6f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold), Modifier.weight(1f, fill = false))
                        }
                    }
                }
            }
            // Catch-up days pill on the far right; hidden when there is no catch-up (catchupDays null).
            if (daysPill && catchupDays != null) { Spacer(Modifier.width(12.dp)); CatchupDaysPill(catchupDays, highlighted) }
        }
    }
}

@Composable
private fun channelStarIcon(fav: Boolean, ink: Color, fp: Press) {
    // A favourite is always yellow, whatever the focus; otherwise the star is full ink when lit
    // and half-transparent ink when not.
    Icon(if (fav) "star_on" else "star", 16.dp, if (fav) Cj.star else if (fp.lit) ink else ink.copy(.5f))
}

@Composable
private fun guideLine(remind: Boolean, index: Int, epg: Epg, now: Long, set: Boolean, can: Boolean, lit: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (lit) Color(0x14FFFFFF) else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = if (remind) 6.dp else 0.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first entry, once its start has passed, reads NOW. Start is in seconds and
        // Times.hm gets milliseconds, so 90 becomes 90000.
        val time = if (index == 0 && epg.start <= now) "NOW" else Times.hm(epg.start * 1000)
        // The fixed 80dp time column keeps titles aligned across rows.
        Label(time, Type.sm.copy(color = if (index == 0) Pal.redSoft else Pal.ink4, fontWeight = FontWeight.ExtraBold), Modifier.width(80.dp))
        // With remind true the title fills the row and pushes the bell to the right edge;
        // otherwise it takes only the width it needs.
        Label(epg.title, Type.md.copy(color = if (index == 0) Pal.white else Pal.ink2), Modifier.weight(1f, remind))
        // The bell shows when a reminder is set, or when one can be set on the focused line.
        if (set || (can && lit)) {
            Spacer(Modifier.width(8.dp))
            // Red marks a reminder already set; ink3 marks one that can be set on the focused
            // line.
            Icon("bell", 15.dp, if (set) Pal.red else Pal.ink3)
        }
    }
}

@Composable
private fun guideLine(remind: Boolean, index: Int, epg: Epg, now: Long, set: Boolean, can: Boolean, p: Press) = guideLine(remind, index, epg, now, set, can, p.lit)

// ───────────────────────────────────────── Live (full screen) ─────────────────────────────────────────

private fun guideSetList(listState: MutableState<List<Epg>>, list: List<Epg>) {
    listState.value = list
}

private fun guideList(listState: MutableState<List<Epg>>): List<Epg> {
    return listState.value
}

private fun searchBoxFocus(onFocus: (Boolean) -> Unit, state: FocusState) {
    onFocus(state.isFocused)
}

private fun onLiveFullPlay(route: Route.Play) {
}

fun liveFullSetPrev(prevState: MutableState<Channel?>, channel: Channel?) {
    prevState.value = channel
}

private fun liveFullPane(paneState: MutableState<LPane>): LPane {
    return paneState.value
}

private fun liveFullSetTick(tickState: MutableLongState, value: Long) {
    tickState.longValue = value
}

fun liveFullSetShownAt(shownAtState: MutableLongState, value: Long) {
    shownAtState.longValue = value
}

private fun liveFullShownAt(shownAtState: MutableLongState): Long {
    return shownAtState.longValue
}

private fun liveFullEscDown(escDownState: MutableState<Boolean>): Boolean {
    return escDownState.value
}

private fun liveFullSetEscDown(escDownState: MutableState<Boolean>, value: Boolean) {
    escDownState.value = value
}

private fun liveFullSetPicture(pictureState: MutableIntState, value: Int) {
    pictureState.intValue = value
}

private fun liveFullSetTyped(typedState: MutableState<String>, value: String) {
    typedState.value = value
}

fun liveFullSetPane(paneState: MutableState<LPane>, value: LPane) {
    paneState.value = value
}

private fun liveFullTyped(typedState: MutableState<String>): String {
    return typedState.value
}

fun liveFullToggleFav(session: Session, c: Channel) {
    // With liveData present the toggle goes through toggleRowFav with it; otherwise only the
    // channel id reaches session.toggleFav.
    session.liveData?.let { toggleRowFav(session, it, c) } ?: session.toggleFav(c.id)
}

private fun liveFullPrev(prevState: MutableState<Channel?>): Channel? {
    return prevState.value
}

private fun liveFullPicture(pictureState: MutableIntState): Int {
    return pictureState.intValue
}

private fun liveFullTick(tickState: MutableLongState): Long {
    return tickState.longValue
}

// Tunes to the channel whose number was typed, then clears the typed text.
private fun tuneTyped(
    playing: Channel?,
    session: Session,
    player: Player,
    typed: MutableState<String>,
    previous: MutableState<Channel?>,
    shownAtMs: MutableLongState,
) {
    val number = liveFullTyped(typed).toIntOrNull()
    // Typed text is cleared even when the number is invalid or matches no channel.
    liveFullSetTyped(typed, "")
    if (number == null) return

    val target = session.liveData?.everything?.firstOrNull { it.num == number } ?: return
    liveFullSetPrev(previous, playing)
    // Stay in the current list if it holds the channel, else use all live channels, numbered ones first.
    val groupList = LiveNow.list.takeIf { al -> al.any { it.id == target.id } }
        ?: (session.liveData?.all ?: emptyList()).sortedWith(
            compareBy({ it.num <= 0 }, { it.num })
        )
    watchChannel(session, player, target, groupList)
    liveFullSetShownAt(shownAtMs, System.currentTimeMillis())
}

// Moves by delta channels through the current list, wrapping around at either end.
private fun zap(
    playing: Channel?,
    session: Session,
    player: Player,
    previous: MutableState<Channel?>,
    shownAtMs: MutableLongState,
    delta: Int,
) {
    val list = LiveNow.list
    val idx = list.indexOfFirst { it.id == playing?.id }
    // Does nothing when the playing channel is not in the list.
    if (list.isEmpty() || idx < 0) return
    // Adding size keeps the index non-negative when delta is negative, e.g. idx 0, delta -1, size
    // 5 gives 4.
    val target = list[((idx + delta) + list.size) % list.size]
    liveFullSetPrev(previous, playing)
    watchChannel(session, player, target, list)
    liveFullSetShownAt(shownAtMs, System.currentTimeMillis())
}

private fun keyHandler(liveKeysNow: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean = liveKeysNow.value

// Routes player keys to the latest live-screen handler while the effect is active.
private fun DisposableEffectScope.keysEffect(liveKeysNow: State<(KeyEvent) -> Boolean>): DisposableEffectResult {
    // Reads liveKeysNow on every key, so the latest handler runs without reinstalling.
    val h: (KeyEvent) -> Boolean = { keyHandler(liveKeysNow)(it) }
    PlayerKeys.handler = h
    // Clear only if the handler is still this one, because a newer effect may already have
    // installed its own before this dispose runs.
    return ClearKeyHandlerOnDispose(h)
}

// The pointer and scroll handlers, the typed channel overlay, the button bar, the channel list
// items and the info panel of the full-screen live view. Members used below that are declared
// elsewhere:
//
// @Composable fun CopiesList(session: Session, player: Player, row: Channel)
// fun watchChannel(session: Session, player: Player, c: Channel, list: List<Channel>)
// @Composable fun Guide(session: Session, c: Channel, rows: Int, remind: Boolean)
// @Composable fun PanelRow(title: String, value: String?, checked: Boolean, onClick: () -> Unit)
// fun toggleFav(session: Session, c: Channel?)
// fun liveFullSetShownAt(shownAt: MutableLongState, l: Long)
// fun liveFullPane(pane: MutableState<LPane>): LPane
// fun liveFullSetPane(pane: MutableState<LPane>, next: LPane)
// fun liveFullPicture(picture: MutableIntState): Int
// fun liveFullSetPicture(picture: MutableIntState, i: Int)
// fun liveFullPrev(prev: MutableState<Channel?>): Channel?
// fun liveFullSetPrev(prev: MutableState<Channel?>, channel: Channel?)
// fun liveFullTyped(typed: MutableState<String>): String

/** Any pointer movement shows the overlay again. */
private fun AwaitPointerEventScope.onPointerMoved(shownAt: MutableLongState, event: PointerEvent) {
    liveFullSetShownAt(shownAt, System.currentTimeMillis())
}

/** Scrolling with no panel open changes the volume in steps of 5. */
private fun AwaitPointerEventScope.onPointerScrolled(
    player: Player, pane: MutableState<LPane>, shownAt: MutableLongState, e: PointerEvent,
) {
    // Only the first change's vertical delta counts. With no changes it is 0 and nothing happens.
    val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: 0f
    if (liveFullPane(pane) == LPane.None && dy != 0f) {
        // Scrolling up (negative dy) raises the level by 5, and scrolling down lowers it.
        player.volume = player.level + if (dy < 0f) 5 else -5
        liveFullSetShownAt(shownAt, System.currentTimeMillis())
    }
}

/** The channel number being typed, with the matching channel's title when there is one. */
@Composable
private fun typedChannel(match: Channel?, typed: MutableState<String>) {
    Label(trf("Channel %s", liveFullTyped(typed)), Type.xl.copy(fontSize = 26.sp))
    if (match != null) {
        Spacer(Modifier.width(14.dp))
        Label(channelTitle(match.name), Type.md.copy(color = Pal.ink2))
    }
}

/** Click on the i-th button of the bottom bar. */
private fun onBarButton(i: Int, playing: Channel?, pane: MutableState<LPane>, session: Session) {
    when (i) {
        0 -> liveFullSetPane(pane, LPane.Channels)
        1 -> liveFullSetPane(pane, LPane.Guide)
        2 -> playing?.let { liveFullToggleFav(session, it) }
        3 -> liveFullSetPane(pane, LPane.Tracks)
        else -> liveFullSetPane(pane, LPane.More)
    }
}

private fun LazyListScope.channelItems(
    list: List<Channel>, playing: Channel?, favs: Set<Int>,
    session: Session, minute: Long, player: Player,
    prev: MutableState<Channel?>, pane: MutableState<LPane>,
) {
    // Keying by id keeps each row's state when the list reorders. Compose requires these keys to
    // be unique, so a duplicate id in list fails.
    itemsIndexed(list, key = { _, c -> c.id }) { i, c ->
        val past = isPast(c, minute)
        Box(Modifier.alpha(if (past) 0.5f else 1f)) {
            ChannelRow(
                c, highlighted = false, playing = playing?.id == c.id, fav = c.id in favs, minute = minute,
                onClick = WatchChannelIfChanged(c, playing, session, player, list, prev),
                onDouble = {},
                onFav = { liveFullToggleFav(session, c) },
            )
        }
    }
}

/** Guide for the channel now playing. */
@Composable
private fun guideRow(playing: Channel?, session: Session) {
    if (playing != null) Guide(session, playing, rows = 12, remind = true)
}

/** Copies of the channel now playing. */
@Composable
private fun copiesRow(playing: Channel?, session: Session, player: Player) {
    if (playing != null) CopiesList(session, player, playing)
}

/** The information and controls panel. */
@Composable
private fun infoPanel(
    playing: Channel?, session: Session, player: Player,
    prev: MutableState<Channel?>, pane: MutableState<LPane>,
    picture: MutableIntState,
) {
    val last = liveFullPrev(prev)
    PanelRow("Last channel", last?.let { channelTitle(it.name) } ?: tr("None yet")) {
        // Reads prev again at click time, plays it, then stores the channel that was playing, so
        // pressing this row twice swaps back and forth between two channels.
        liveFullPrev(prev)?.let { watchChannel(session, player, it, LiveNow.list); liveFullSetPrev(prev, playing) }
        liveFullSetPane(pane, LPane.None)
    }

    // "N copies" plus the pinned copy, or Automatic.
    val copies = playing?.let { session.liveData?.family(it.id) }?.copies?.size ?: 1
    if (copies > 1) {
        // A pinned id that is not found in session.live also falls back to Automatic.
        val pinned = playing?.let { CopyStats.pin(it.id) }?.let { id ->
            session.live?.byId(id)?.let { tr(copyLabel(it)) }
        } ?: tr("Automatic")
        PanelRow("Picture", "${trf("%d copies", copies)} · $pinned") {
            liveFullSetPane(pane, LPane.Copies)
        }
    }

    PanelRow("Picture size", tr(PICTURES[liveFullPicture(picture)].first)) {
        // Cycles 0, 1, 2 and back to 0, so only the first three PICTURES entries are ever chosen.
        liveFullSetPicture(picture, (liveFullPicture(picture) + 1) % 3)
        // Reads the index after it is set, so the saved setting matches the row shown next.
        session.updateSettings { it.copy(picture = liveFullPicture(picture)) }
    }

    // Offers the line's other server, if there is one.
    val other = session.otherServer()
    PanelRow(
        "Change server",
        other?.let {
            trf("In use: %s · try %s",
                tr(session.serverName), tr(it))
        } ?: tr("No other server for this line"),
    ) {
        // The panel stays open when switching fails, so the row can be tried again.
        if (player.tryOtherServer()) liveFullSetPane(pane, LPane.None)
    }
    PanelRow("Report a problem", tr("About this channel")) { liveFullSetPane(pane, LPane.Report) }
}

/** The overlay of the full-screen live view: the bar, the notes and the open pane. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
private fun overlayContent(
    keys: FocusRequester, player: Player, onLeave: () -> Unit, liveKeys: (KeyEvent) -> Boolean,
    shownAt: MutableLongState, pane: MutableState<LPane>, session: Session, bar: Boolean, playing: Channel?,
    favs: Set<Int>, typed: MutableState<String>, startOver: StartOver?, cuCopy: Channel?,
    onStartOver: ((Route.Play) -> Unit)?, prev: MutableState<Channel?>, picture: MutableIntState,
) {
    Box(
        Modifier.fillMaxSize().background(VideoGlass)
            .focusRequester(keys).focusable()
            .onPointerEvent(PointerEventType.Move) { shownAt.longValue = System.currentTimeMillis() }
            .onPointerEvent(PointerEventType.Scroll) { onPointerScrolled(player, pane, shownAt, it) }
            .pointerInput(Unit, liveFullTapHandler(onLeave, shownAt, pane))
            .onPreviewKeyEvent(liveKeys),
    ) {
        // An error replaces the spinner; both are never shown together.
        if (player.error != null) ErrorBox(player) else if (!player.ready) Spinner(Modifier.align(Alignment.Center))
        ServerNote(player, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        // Hidden while a pane is open. It shares the top-centre slot with the server note.
        if (pane.value == LPane.None) StruggleHint(player, session, Modifier.align(Alignment.TopCenter).padding(top = 24.dp))
        CopyNote(Modifier.align(Alignment.TopCenter).padding(top = 70.dp))
        VolumeNote(player, Modifier.align(Alignment.TopCenter).padding(top = 110.dp))
        // Hidden while a pane is open, because panes take that side.
        if (pane.value == LPane.None) ReminderHost(session, player, Modifier.align(Alignment.TopEnd).padding(top = 96.dp, end = 28.dp))
        // Digits taken but not yet turned into a channel, coloured by whether that number exists.
        if (typed.value.isNotEmpty()) {
            // Text that is not a number, or a number no channel has, gives null and the miss
            // colour. It searches everything, not only the channels in the current list.
            val match = typed.value.toIntOrNull()?.let { n -> session.liveData?.everything?.firstOrNull { it.num == n } }
            Note(Modifier.align(Alignment.TopEnd).padding(top = 90.dp, end = 28.dp)) {
                Label(
                    typed.value, Type.lg.copy(color = if (match != null) Pal.red else Pal.redSoft),
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                )
            }
        }
        // The null check is on playing, a local copy of active, because a delegated var cannot be
        // smart-cast.
        if (bar && playing != null) {
            // Readable over the picture.
            Box(Modifier.align(Alignment.TopStart).fillMaxWidth().height(120.dp).background(Brush.verticalGradient(listOf(Color(0xB3000000), Color.Transparent))))
            Row(Modifier.align(Alignment.TopStart).padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                RoundIcon("arrow_back", tip = "Back", onClick = { onLeave() })
                Spacer(Modifier.width(14.dp))
                Label("Esc", Type.xs.copy(color = Pal.ink4))
            }
            // Read during composition, so the clock only moves when this screen recomposes.
            Label(Times.hm(System.currentTimeMillis()), Type.xl, Modifier.align(Alignment.TopEnd).padding(28.dp))
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(300.dp)
                .background(Brush.verticalGradient(0f to Color.Transparent, .4f to Color(0xD9000000), 1f to Color(0xFA000000))))
            Row(Modifier.align(Alignment.BottomStart).padding(start = Dim.pad, end = Dim.pad, bottom = 110.dp), verticalAlignment = Alignment.CenterVertically) {
                Picture(playing.logo, 120.dp, 80.dp, Modifier.size(120.dp, 80.dp).clip(RoundedCornerShape(12.dp)), ContentScale.Fit)
                Spacer(Modifier.width(20.dp))
                Column {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Tag("LIVE", red = true)
                        // The stream's own shape, read off the decoder.
                        qualityOf(player.videoWidth, player.videoHeight).takeIf { it.isNotEmpty() }?.let { Tag(it) }
                    }
                    Spacer(Modifier.height(6.dp))
                    // A number of 0 or less drops the prefix and shows the name alone.
                    Label((if (playing.num > 0) "${playing.num} · " else "") + channelTitle(playing.name), Type.xl.copy(fontSize = 32.sp))
                    Guide(session, playing, 1)
                }
            }
            // Order matters here: pillAction gets the index, not the label, so 0 is Channels, 1
            // the guide, 2 the favourite, 3 audio and subtitles and 4 More. Inserting or
            // reordering an entry shifts what every later pill does.
            val acts = listOf("list" to "Channels", "guide" to "TV guide", (if (playing.id in favs) "star_on" to "Favourite ✓" else "star" to "Favourite"),
                "subs" to "Audio & subtitles", "more" to "More")
            Row(Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                acts.forEachIndexed { i, (icon, label) -> Pill(label, icon) { onBarButton(i, playing, pane, session) } }
                // Shown only when both a start-over source and a carry-over copy of this channel
                // exist.
                if (startOver != null && cuCopy != null) Pill("Watch from the start", "restart") { onStartOver?.invoke(startOverRoute(playing, cuCopy, startOver)) }
            }
            Volume(player, Modifier.align(Alignment.BottomStart).padding(start = Dim.pad, bottom = 44.dp))
            Label("↑ ↓ change channel · ← channels · Backspace last channel · M mute · + − or the wheel: sound · Esc leaves full screen", Type.xs.copy(color = Pal.ink4), Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
        }

        when (pane.value) {
            LPane.Channels -> {
            // A tap off the list closes the drawer; taps on the list itself are swallowed.
            Box(Modifier.fillMaxSize().pointerInput(Unit, paneTapHandler(pane)))
            Column(Modifier.align(Alignment.CenterStart).width(440.dp).fillMaxHeight().background(Color(0xFA0D0D10)).border(1.dp, Color(0x1AFFFFFF))
                .pointerInput(Unit, SidePanelTap)
                .padding(start = 14.dp, top = 22.dp, end = 4.dp, bottom = 14.dp)) {
                Row(Modifier.padding(start = 8.dp, end = 10.dp, bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Label("Channels", Type.xl, Modifier.weight(1f))
                    RoundIcon("close", size = 36.dp, onClick = { pane.value = LPane.None })
                }
                val list = LiveNow.list
                // indexOfFirst gives -1 when the playing channel is not in this list, such as a
                // category without it; clamping to 0 opens the drawer at the top instead. The
                // index is only read when the state is first remembered.
                val st = rememberLazyListState(list.indexOfFirst { it.id == playing?.id }.coerceAtLeast(0))
                val minute = rememberMinute()
                LazyColumn(Modifier.dragScroll(st).padding(end = 8.dp), st) {
                    channelItems(list, playing, favs, session, minute, player, prev, pane)
                }
            }
            }
            LPane.Guide -> SidePanel("TV guide", onClose = { pane.value = LPane.None }) {
                guideRow(playing, session)
            }
            LPane.Tracks -> TracksPanel(player, onClose = { pane.value = LPane.None })
            // This panel opens out of More, so closing it goes back to More, not to the bare
            // video.
            LPane.Copies -> SidePanel("Picture", onClose = { pane.value = LPane.More }) {
                copiesRow(playing, session, player)
            }
            LPane.More -> SidePanel("More", onClose = { pane.value = LPane.None }) {
                infoPanel(playing, session, player, prev, pane, picture)
            }
            // The about block names the title and the player's error, if it had one.
            LPane.Report -> {
                // With no channel on screen the report goes out without an about block.
                val about = playing?.let { ReportAbout("live", it.id, channelTitle(it.name), player.error) }
                ReportPanel(session, about) { pane.value = LPane.None }
            }
            LPane.None -> Unit
        }
    }
}

/**
 * Which copies back this channel, and which one you pinned. The "Automatic" row clears the
 * pin; each copy row pins that copy.
 */
@Composable
fun CopiesList(session: Session, player: Player, row: Channel) {
    val family = session.liveData?.family(row.id) ?: return
    // Rebuilt only when session.live changes. Without live data the map is empty and rows get no
    // group path.
    val groups = remember(session.live) { session.live?.groups?.associate { it.id to it.name } ?: emptyMap() }
    // A playing key that isn't "l" plus a number gives null, so no copy row is marked as playing.
    val playingId = player.playingKey?.removePrefix("l")?.toIntOrNull()
    // Keyed on row.id, so opening another channel re-reads its pin. pinCopy updates this state.
    val pin = remember(row.id) { mutableStateOf(CopyStats.pin(row.id)) }

    Column(Modifier.verticalScroll(rememberScrollState())) {
        PanelRow(
            "Automatic", tr("The best copy that works here"),
            pin.value == null, onClick = { pinCopy(session, player, row, null, pin) },
        )
        for (alt in bestFirst(family.copies)) {
            val state = when {
                // A copy that is playing shows as playing even if it is also marked dead.
                alt.id == playingId -> " · " + tr("playing")
                CopyStats.dead(alt.id) -> " · " + tr("did not start")
                else -> ""
            }
            PanelRow(
                tr(copyLabel(alt)) + state,
                groups[alt.cat]?.let { liveGroupPath(it) }.orEmpty(),
                selected = pin.value == alt.id,
                onClick = { pinCopy(session, player, row, alt.id, pin) },
            )
        }
    }
}

/** Pins copy [id] of [row] (null: automatic again) and plays what the pin now picks. */
private fun pinCopy(session: Session, player: Player, row: Channel, id: Int?, pin: MutableState<Int?>) {
    CopyStats.setPin(row.id, id)
    pin.value = id
    val copy = id?.let { session.live?.byId(it) }
    if (copy != null) { CopyPick.chose(copy.id); watchChannel(session, player, copy, true) } else watchChannel(session, player, row)
}

/**
 * Favourites hold the playlist row ids, the views below want merged channels; this maps the
 * stored favourites to row ids at render time.
 */
private fun favRows(session: Session, live: LiveData): Set<Int> =
    session.favs.map(live::rowId).toHashSet()

/**
 * Toggles every favourite that maps to this channel, or the channel itself when none does,
 * so all copies of a channel are starred or unstarred together.
 */
internal fun toggleRowFav(session: Session, live: LiveData, c: Channel) {
    // Every stored favourite that maps to this channel is toggled. When none does, the channel's
    // own id is toggled instead.
    val rows = session.favs.filter { live.rowId(it) == c.id }
    (rows.ifEmpty { listOf(c.id) }).forEach(session::toggleFav)
}

fun watchChannel(session: Session, player: Player, c: Channel, exact: Boolean = false) {
    val cred = session.cred ?: return
    val copy = if (exact) c else CopyPick.choose(session, c)
    player.subStyle = Triple(session.settings.subSize, session.settings.subYellow, session.settings.subBox)
    player.play("l" + copy.id, cred.liveUrl(copy.id), audioLang = session.settings.audioLang)
    player.note("live", copy.id, channelTitle(copy.name))
    val liveData = session.liveData
    // Records the row of the requested channel, not of the copy actually played; falls back to the
    // raw id without live data.
    session.watched(if (liveData != null) liveData.rowId(c.id) else c.id)
}

/**
 * Plays one channel out of a visible list, and remembers the list.
 */
fun watchChannel(session: Session, player: Player, c: Channel, list: List<Channel>) {
    // An empty list is replaced by just this channel, so the remembered list always contains what
    // is playing.
    LiveNow.list = list.ifEmpty { listOf(c) }
    watchChannel(session, player, c)
}

// ── Audio / subtitle tracks overlay ──────────────────────────────────────────

@Composable
fun BoxScope.TracksPanel(player: Player, onClose: () -> Unit) {
    val tick = player.tracksTick
    // Track lists are re-read only when tracksTick or ready changes; other recompositions reuse
    // the remembered lists.
    val audio = remember(tick, player.ready) { player.audioTracks() }
    val subs = remember(tick, player.ready) { player.subtitleTracks() }
    // Dimmed backdrop; tapping outside the panel closes it.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0xB3000000))
            .pointerInput(Unit) { detectTapGestures { onClose() } },
    )
    // The two track columns share equally whatever width is left of the 820 dp after the 30 dp
    // padding, both 30 dp gaps and the Done column.
    Row(
        modifier = Modifier
            .align(Alignment.Center)
            .width(820.dp)
            .background(Color(0xFA0D1019), RoundedCornerShape(Dim.radiusLg))
            // Swallow taps so they don't reach the backdrop.
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(30.dp),
        horizontalArrangement = Arrangement.spacedBy(30.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Label("AUDIO", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(8.dp))
            // With no audio tracks reported, a checked placeholder row with a no-op click stands
            // in, so the column never renders empty.
            if (audio.isEmpty()) PanelRow("Default", selected = true, onClick = {})
            audio.forEach { t -> PanelRow(t.label, selected = t.selected, onClick = { player.chooseAudio(t) }) }
        }
        Column(Modifier.weight(1f)) {
            Label("SUBTITLES", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
            Spacer(Modifier.height(8.dp))
            if (subs.isEmpty()) PanelRow("Off", selected = true, onClick = {})
            subs.forEach { t ->
                // A negative id marks the "off" entry.
                PanelRow(t.label, selected = t.selected, onClick = { player.chooseSubtitles(t.takeIf { it.id >= 0 }) })
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            Pill("Done", primary = true, onClick = onClose)
        }
    }
}

// ── reusable focusable pieces ────────────────────────────────────────────────

@Composable
fun PanelRow(title: String, value: String = "", selected: Boolean = false, onClick: () -> Unit) {
    Pressable(onClick, Modifier.fillMaxWidth()) { p -> panelRowContent(title, selected, value, p) }
}

/** Current Unix time in seconds. */
internal fun epoch(): Double = System.currentTimeMillis() / 1000.0

// This file holds part of the Live screen's file-level functions. It covers the
// player click effect, the tracks and copies toggles, the group and channel pickers,
// the search and query handlers, and the channel list rows.

// The player's own click: on a live channel outside fullscreen, with nothing stacked,
// it goes fullscreen.
private fun DisposableEffectScope.playerClickEffect(
    player: Player,
    full: Boolean,
    session: Session,
    onFullNow: State<() -> Unit>,
): DisposableEffectResult {
    // onFullNow is read at click time, so the latest callback runs without registering the handler
    // again.
    val h: () -> Unit = { if (!full && player.isLive && session.stack.isEmpty()) onFullNow.value() }
    player.onVideoClick = h
    // Clears the handler only if it is still this one, so a newer effect that replaced it keeps
    // its own.
    return onDispose { if (player.onVideoClick === h) player.onVideoClick = null }
}

private fun tracks(tracks: MutableState<Boolean>) = tracks.value
private fun tracks(tracks: MutableState<Boolean>, v: Boolean) { tracks.value = v }

private fun copiesOpen(copiesOpen: MutableState<Boolean>) = copiesOpen.value
private fun copiesOpen(copiesOpen: MutableState<Boolean>, v: Boolean) { copiesOpen.value = v }

// A pick applies the group, remembers it and clears the search.
private fun choose(
    session: Session,
    members: MutableState<List<String>>,
    group: MutableState<String>,
    query: MutableState<String>,
    keys: FocusRequester,
    g: String,
    ids: List<String>,
) {
    members.value = ids
    group.value = g
    // A group starting with "f:" is remembered as "*all", never as itself.
    session.prefs.lastGroup = if (g.startsWith("f:")) "*all" else g
    query.value = ""
    // A failed focus request is ignored, so the group still applies.
    runCatching { keys.requestFocus() }
}

@Composable
private fun myCountriesLine(session: Session) {
    // Remembered per session, so the same lambda is kept across recompositions.
    MyCountriesLine(remember(session) { { session.pickingCountries = true } })
}

@Composable
private fun onlyMineLine(session: Session) {
    // The lambda reads onlyMine when clicked, so it flips the current value even though it is
    // remembered.
    OnlyMineLine(session.onlyMine, remember(session) { { session.useOnlyMine(!session.onlyMine) } })
}

@Composable
private fun othersHiddenLine(session: Session) {
    OthersHiddenLine(remember(session) { { session.useOnlyMine(false) } })
}

// The adult group asks first when adult channels aren't shown yet.
private fun onGroupPicked(
    live: LiveData,
    session: Session,
    members: MutableState<List<String>>,
    group: MutableState<String>,
    query: MutableState<String>,
    keys: FocusRequester,
    g: String,
    ids: List<String>,
) {
    // The adult group is chosen only after the ask succeeds, and with an empty member list rather
    // than ids.
    if (g == "*adult" && !live.adultShown) session.askAdult { choose(session, members, group, query, keys, "*adult", emptyList()) }
    else choose(session, members, group, query, keys, g, ids)
}

private fun onChannelPicked(session: Session, player: Player, shown: List<Channel>, c: Channel) {
    liveScreenPlay(session, player, shown, c)
}

private fun onFavToggled(session: Session, live: LiveData, c: Channel) {
    toggleRowFav(session, live, c)
}

private fun onCatchupPicked(session: Session, c: Channel, copy: Channel, e: Epg) {
    session.playCatchup(c, copy, e)
}

private fun asked(asked: MutableState<Int>) = asked.value
private fun asked(asked: MutableState<Int>, v: Int) { asked.value = v }

private fun onSearchFocus(searchFocused: MutableState<Boolean>, focused: Boolean) {
    searchFocused.value = focused
}

// A new query moves the highlight back to the first row.
private fun onQueryChange(query: MutableState<String>, hl: MutableIntState, text: String) {
    query.value = text
    hl.value = 0
}

// The channel rows, keyed by channel id.
private fun LazyListScope.channelItems(
    shown: List<Channel>,
    playingRow: Int?,
    favs: Set<Int>,
    live: LiveData,
    searching: Boolean,
    rawNames: Map<String, String>,
    now: Long,
    hl: MutableIntState,
    mode: CatchupView,
    pf: Boolean,
    session: Session,
    player: Player,
    onFull: () -> Unit,
    group: MutableState<String>,
    query: MutableState<String>,
    members: MutableState<List<String>>,
    keys: FocusRequester,
) {
    // Ids must be unique within shown, since Compose lazy lists reject duplicate keys.
    itemsIndexed(shown, key = { _, c -> c.id }) { i, c ->
        LiveScreenItemContent(
            shown, playingRow, favs, live, searching, rawNames, now, hl, mode,
            pf, session, player, onFull, shown, group, query, members, keys,
        )(this, i)
    }
}

@Composable
private fun PictureBox(playing: Channel?, full: Boolean, player: Player, onFull: () -> Unit, m: Modifier) {
    // The border is always 2dp, only transparent when idle, so the inset and layout stay the same
    // when playback starts.
    Box(
        m.clip(RoundedCornerShape(16.dp)).background(Color.Black)
            .border(2.dp, if (playing != null) Pal.red else Color.Transparent, RoundedCornerShape(16.dp))
            .padding(2.dp),
    ) {
        // the video surface is left out while the picture is shown full screen
        if (!full) VideoSurface(player, Modifier.fillMaxSize(), show = player.playingKey != null && player.ready && player.error == null)
        // Keyed on player and onFull so a new handler, and with it a restarted tap detector, is
        // built when either changes; otherwise taps would keep calling the old onFull.
        val handler = remember(player, onFull) {
            // Taps on the hint do nothing; full screen opens only while a channel is playing.
            PictureBoxTapHandler(player, onFull)
        }
        // overlay with the hint, the error box or the loading spinner
        Box(Modifier.fillMaxSize().pointerInput(Unit, handler)) {
            // Order matters: the hint wins when nothing plays, an error hides the spinner, and
            // once ready with no error the overlay is empty so the video shows through.
            if (player.playingKey == null) Label("Click a channel to watch it here", Type.md.copy(color = Pal.ink3), Modifier.align(Alignment.Center))
            else if (player.error != null) ErrorBox(player)
            else if (!player.ready) Spinner(Modifier.align(Alignment.Center), 40.dp)
        }
    }
}

private fun ColumnScope.catchupFocus(cview: CatchupView, catchupOpen: MutableState<Boolean>, keys: FocusRequester) {
    catchupOpen.value = false
    cview.keys = false
    // give focus back to the key handler
    runCatching { keys.requestFocus() }
}

private fun playShownChannel(session: Session, player: Player, shown: List<Channel>, c: Channel) {
    liveScreenPlay(session, player, shown, c)
}

private fun toggleFavourite(session: Session, live: LiveData, c: Channel) {
    toggleRowFav(session, live, c)
}

private fun openCatchupFor(shown: List<Channel>, hl: MutableIntState, catchupOpen: MutableState<Boolean>, c: Channel) {
    liveScreenOpenCatchup(shown, hl, catchupOpen, c)
}

// Copies pill, shown only when there is more than one copy
@Composable
private fun liveScreenCopiesPill(copies: Int, copiesOpen: MutableState<Boolean>, tracks: MutableState<Boolean>) {
    // Opening the copies panel closes the tracks panel, so at most one is open.
    if (copies > 1) { Pill(trf("Picture · %d copies", copies), "picture", onClick = remember { { copiesOpen(copiesOpen, true); tracks(tracks, false) } }); Spacer(Modifier.width(12.dp)) }
}

/** Content of a panel row: the title, an optional value, and a check mark when selected. */
@Composable
private fun panelRowContent(title: String, checked: Boolean, value: String, p: Press) {
    // Vertical padding before the background leaves a 2dp gap outside the highlight; the later
    // padding sits inside it.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (p.lit) Pal.white else Color.Transparent, RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // When p.lit, the Bg colour on the white fill overrides the checked colour.
        Label(title, style = Type.md.copy(color = if (p.lit) Pal.bg else if (checked) Pal.white else Pal.ink2),
            modifier = Modifier.weight(1f))
        // An empty value adds no label.
        if (value.isNotEmpty())
            Label(value, style = Type.sm.copy(color = if (p.lit) Color(0xFF4A5268) else Pal.ink4))
        // The spacer comes only with the mark, so unchecked rows end flush.
        if (checked) { Spacer(Modifier.width(10.dp))
            Label("✓", style = Type.md.copy(color = if (p.lit) Pal.bg else Pal.red)) }
    }
}

/** The side panes of the full-screen live view. */
enum class LPane { None, Channels, Guide, Tracks, Copies, More, Report }

/** A programme title as shown: trimmed, with tags such as "[HD]" or "(R)" and a leading "Live:" taken off. */
fun guideTitle(title: String): String =
    title.trim().replace(Regex("""^(?i)(live|new)\s*:\s*"""), "").replace(Regex("""\s*[\[(][^\])]{1,12}[\])]\s*"""), " ").trim()

/** A span of [seconds] as "1h 05" or "25 min", never below one minute. */
fun guideSpan(seconds: Long): String = minutes(seconds.coerceAtLeast(60) * 1000)

/** True when every programme known for [c] has ended by [minute] (minutes since the epoch). */
fun isPast(c: Channel, minute: Long): Boolean =
    EpgNow.of(c.id)?.let { g -> g.isNotEmpty() && g.all { it.stop <= minute * 60 } } ?: false

/** Plays [c] in the preview and remembers [shown] as the list to zap through. */
internal fun liveScreenPlay(session: Session, player: Player, shown: List<Channel>, c: Channel) =
    watchChannel(session, player, c, shown)

/** A single click: plays the channel, or opens full screen when it is already the one playing. */
internal fun liveScreenPick(playingRow: Int?, onFull: () -> Unit, session: Session, player: Player, shown: List<Channel>, c: Channel) {
    if (playingRow == c.id) onFull() else liveScreenPlay(session, player, shown, c)
}

/** A search result: shows the channel in its own group (or in All), highlights it and plays it. */
internal fun liveScreenJump(
    byCategory: Boolean, live: LiveData?, session: Session, player: Player, query: MutableState<String>,
    members: MutableState<List<String>>, group: MutableState<String>, keys: FocusRequester, c: Channel,
) {
    val g = if (byCategory) live?.groupOf(c) ?: ALL else group.value
    choose(session, members, group, query, keys, g, emptyList())
    val list = live?.byCat?.get(g)?.takeIf { g != ALL } ?: live?.all ?: listOf(c)
    liveScreenPlay(session, player, list, c)
}

/** Opens the catch-up panel for [c], highlighting its row. */
private fun liveScreenOpenCatchup(shown: List<Channel>, hl: MutableIntState, catchupOpen: MutableState<Boolean>, c: Channel) {
    hl.intValue = shown.indexOfFirst { it.id == c.id }.coerceAtLeast(0)
    catchupOpen.value = true
}

/**
 * The Live TV tab: the groups, the searchable channel list and, beside it, the preview with its
 * bar, the guide of the highlighted channel, the catch-up panel, tracks, copies or the TV-guide grid.
 */
@Composable
fun LiveScreen(session: Session, player: Player, full: Boolean, onFull: () -> Unit) {
    val live = session.liveData ?: run { Label("Loading…", Type.md.copy(color = Pal.ink3), Modifier.padding(Dim.pad)); return }
    val group = remember { mutableStateOf(session.prefs.lastGroup ?: ALL) }
    val members = remember { mutableStateOf(emptyList<String>()) }
    val query = remember { mutableStateOf("") }
    val keys = remember { FocusRequester() }
    val search = remember { FocusRequester() }
    val hl = remember { mutableIntStateOf(0) }
    val tracks = remember { mutableStateOf(false) }
    val copiesOpen = remember { mutableStateOf(false) }
    val catchupOpen = remember { mutableStateOf(false) }
    val grid = remember { mutableStateOf(false) }
    val asked = remember { mutableStateOf(LiveSearch.ask) }
    val searchFocused = remember { mutableStateOf(false) }
    val cview = remember { CatchupView() }
    val onFullNow = rememberUpdatedState(onFull)
    DisposableEffect(player, full, session) { playerClickEffect(player, full, session, onFullNow) }
    // The saved guide file is read when the tab opens.
    LaunchedEffect(session, block = EnsureGuideAction(session))
    // The shell's search key focuses the channel search.
    LaunchedEffect(LiveSearch.ask) {
        if (asked(asked) != LiveSearch.ask) { asked(asked, LiveSearch.ask); runCatching { search.requestFocus() } }
    }
    val favs = remember(live, session.favs) { favRows(session, live) }
    val rawNames = remember(live) { live.groups.toMap() }
    val entries = remember(live, favs, session.recent, session.hidden) {
        listOfNotNull(
            GroupEntry(ALL, "All channels", live.all.size, pinned = true, icon = "list"),
            GroupEntry(FAVS, "Favourites", favs.size, pinned = true, icon = "star"),
            GroupEntry(RECENT, "Recent", session.recent.size, pinned = true, icon = "replay"),
            GroupEntry(CATCHUP, "Catch-up", live.catchup.size, pinned = true, icon = "restart", kind = "catchup"),
            if (live.adultOffered) GroupEntry(ADULT, "For adults", live.adult.size, pinned = true, icon = "tv", kind = "adult", ask = !live.adultShown) else null,
        ) + live.groups.filter { it.first !in session.hidden }.map { (id, name) -> GroupEntry(id, name, live.byCat[id]?.size ?: 0) }
    }
    val g = group.value
    val items = remember(live, g, members.value, favs, session.recent) {
        when {
            g == ALL -> live.all
            g == FAVS -> live.all.filter { it.id in favs }
            g == RECENT -> session.recent.mapNotNull { id -> live.all.firstOrNull { it.id == live.rowId(id) } }.distinctBy { it.id }
            g == CATCHUP -> live.catchup
            g == ADULT -> live.adult
            g.startsWith("f:") -> members.value.flatMap { live.byCat[it].orEmpty() }.distinctBy { it.id }
            else -> live.byCat[g].orEmpty()
        }
    }
    val searching = query.value.isNotBlank()
    val shown = remember(items, live, query.value) {
        val q = normForSearch(query.value)
        // A search runs over every channel; a result shows its group's path.
        if (q.isEmpty()) items else live.all.filter { normForSearch(it.name).contains(q) }
    }
    val playingRow = player.playingKey?.takeIf { it.startsWith("l") }?.removePrefix("l")?.toIntOrNull()?.let(live::rowId)
    val playing = playingRow?.let { id -> live.everything.firstOrNull { it.id == id } ?: session.live?.byId(id) }
    val row = shown.getOrNull(hl.intValue)
    val st = rememberLazyListState()
    LaunchedEffect(st, shown) { keepRowGuides(session, st, shown) }
    val minute = rememberMinute()

    Row(Modifier.fillMaxSize().padding(start = Dim.pad, top = 16.dp, end = Dim.pad), verticalAlignment = Alignment.Top) {
        GroupColumn(
            entries, g, 280.dp, live = true,
            lead = { myCountriesLine(session); onlyMineLine(session) },
            tail = { if (session.onlyMine) othersHiddenLine(session) },
        ) { id, ids -> onGroupPicked(live, session, members, group, query, keys, id, ids); hl.intValue = 0 }
        Spacer(Modifier.width(20.dp))
        if (grid.value) {
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label("TV guide", Type.xl, Modifier.weight(1f))
                    Pill("Channels", "list") { grid.value = false }
                }
                Spacer(Modifier.height(12.dp))
                TvGuide(
                    session, shown, playingRow, onWatch = { c -> liveScreenPlay(session, player, shown, c) },
                    onCatchup = { c, cu, e -> onCatchupPicked(session, c, cu, e) }, catchupOf = live::catchupOf,
                )
            }
            return@Row
        }
        Column(Modifier.weight(1f).fillMaxHeight()) {
            SearchBox(query.value, "Search channels", search, { onSearchFocus(searchFocused, it) }) { onQueryChange(query, hl, it) }
            Spacer(Modifier.height(12.dp))
            if (shown.isEmpty()) Label(if (searching) "No channel matches your search." else "No channels here.", Type.md.copy(color = Pal.ink3), Modifier.padding(top = 10.dp))
            Box(
                Modifier.fillMaxSize().focusRequester(keys).focusable().onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) false
                    else if (catchupOpen.value && cview.keys) cview.key(ev.key)
                    else when (ev.key) {
                        Key.DirectionUp -> { hl.intValue = (hl.intValue - 1).coerceAtLeast(0); true }
                        Key.DirectionDown -> { hl.intValue = (hl.intValue + 1).coerceAtMost(shown.lastIndex.coerceAtLeast(0)); true }
                        Key.Enter, Key.NumPadEnter -> { row?.let { liveScreenPick(playingRow, onFull, session, player, shown, it) }; row != null }
                        else -> false
                    }
                },
            ) {
                LazyColumn(Modifier.fillMaxSize().dragScroll(st).padding(end = 10.dp), st) {
                    channelItems(shown, playingRow, favs, live, searching, rawNames, minute, hl, cview, true, session, player, onFull, group, query, members, keys)
                }
                ListBar(st, Modifier.align(Alignment.CenterEnd))
            }
        }
        Spacer(Modifier.width(24.dp))
        Column(Modifier.weight(1.2f).fillMaxHeight()) {
            val cu = row?.let { live.catchupOf(it) }
            if (catchupOpen.value && row != null && cu != null) {
                CatchupPanel(
                    session, player, row, cu, cview, playingRow == row.id, Modifier.fillMaxSize(),
                    picture = { m -> PictureBox(playing, full, player, onFull, m) },
                    onWatchLive = { liveScreenPick(playingRow, onFull, session, player, shown, row) },
                    onClose = { catchupFocus(cview, catchupOpen, keys) },
                )
                return@Column
            }
            PictureBox(playing, full, player, onFull, Modifier.fillMaxWidth().aspectRatio(16 / 9f))
            Spacer(Modifier.height(12.dp))
            if (playing != null) PreviewBar(session, player, playing, tracks.value, { tracks(tracks, !tracks(tracks)); copiesOpen(copiesOpen, false) }, { grid.value = true }, onFull)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                liveScreenCopiesPill(playing?.let { live.family(it.id) }?.copies?.size ?: 0, copiesOpen, tracks)
                if (row != null && cu != null) CatchupPill { openCatchupFor(shown, hl, catchupOpen, row); cview.reset(); cview.keys = true }
            }
            Spacer(Modifier.height(12.dp))
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                when {
                    tracks.value -> InlineTracks(player) { tracks(tracks, false) }
                    copiesOpen(copiesOpen) && playing != null -> {
                        CopiesList(session, player, playing)
                        Pill("Done") { copiesOpen(copiesOpen, false) }
                    }
                    else -> {
                        if (playing != null) MiniGuide(session, LiveNow.list.ifEmpty { listOf(playing) }, playing, onWatch = { c -> liveScreenPlay(session, player, LiveNow.list, c) })
                        if (row != null) {
                            Label(channelTitle(row.name), Type.lg, Modifier.padding(vertical = 8.dp))
                            Guide(session, row, 8, remind = true)
                        }
                    }
                }
            }
        }
    }
}

/** The report form: the problem is picked from a short list and sent with what was playing. */
@Composable
fun BoxScope.ReportPanel(session: Session, about: ReportAbout?, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    var sent by remember { mutableStateOf<Boolean?>(null) }
    SidePanel("Report a problem", onClose = onClose) {
        if (about != null) Label(about.name, Type.md.copy(color = Pal.ink3), Modifier.padding(bottom = 12.dp))
        when (sent) {
            true -> Label("Thank you, the report was sent.", Type.md, lines = 2)
            false -> Label("The report could not be sent. Try again later.", Type.md.copy(color = Pal.redSoft), lines = 2)
            null -> listOf("No picture", "No sound", "The picture freezes", "Wrong programme guide", "Something else").forEach { why ->
                PanelRow(why) {
                    scope.launch {
                        val body = JSONObject().put("reason", why).put("what", about?.what).put("stream", about?.stream)
                            .put("name", about?.name).put("error", about?.error)
                        sent = runCatching { withContext(Dispatchers.IO) { Server.report(session.prefs.token ?: "", body) } }.isSuccess
                    }
                }
            }
        }
    }
}
