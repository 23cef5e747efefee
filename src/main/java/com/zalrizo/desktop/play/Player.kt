package com.zalrizo.desktop.play

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Log
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.unix.X11

import java.awt.Component
import java.util.Locale

/**
 * One player backed by libmpv, drawing into the window handed to it by [attach].
 *
 * Playback state is read from mpv by [poll]; subtitle text, file events and
 * mpv's warnings come in on the event thread.
 */
class Player {

    private val mpv = MpvLib.lib
    private val ctx: Pointer = mpv.mpv_create()
        ?: throw IllegalStateException("The video player could not start.")

    /** What is playing, or null. */
    var playingKey by mutableStateOf<String?>(null); private set
    var playing by mutableStateOf(false); private set
    var ready by mutableStateOf(false); private set
    var ended by mutableStateOf(false); private set
    var position by mutableLongStateOf(0L); private set
    var duration by mutableLongStateOf(0L); private set
    var error by mutableStateOf<String?>(null); private set
    var tracksTick by mutableStateOf(0); private set
    /** Bumps whenever the picture moves on, and on stop. */
    var frameNo by mutableLongStateOf(0L); private set

    /** Picture size and rate, read from the decoder rather than the stream label. */
    var videoWidth by mutableStateOf(0); private set
    var videoHeight by mutableStateOf(0); private set
    var fps by mutableStateOf(0); private set

    /** Last subtitle line to show. */
    var subText by mutableStateOf(""); private set

    /**
     * Where the stream is now, when that is not what was asked for: the backup
     * server took over after the first one stopped answering. Normally null.
     */
    var switchedTo by mutableStateOf<String?>(null); private set
    var switchedAt by mutableLongStateOf(0L); private set
    var switchedByViewer by mutableStateOf(false); private set

    /**
     * Given the current URL and whether the viewer asked, another server's
     * name and URL to play from, or null. Set by the shell.
     */
    var failover: ((String, Boolean) -> Pair<String, String>?)? = null

    /** What to play when the viewer comes back. */
    class Played(val what: String, val stream: Int, val name: String, val at: Long)
    @Volatile var lastPlayed: Played? = null; private set
    /** How to remember it across a restart, set by the shell. */
    @Volatile var savePlayed: ((String) -> Unit)? = null

    /** Stalls in the last ten minutes, and whether the line is shaky right now. */
    private val stallTimes = ArrayDeque<Long>()
    var struggling by mutableStateOf(false); private set
    private var inCache = false
    private var cacheSince = 0L
    private var lastCacheEnd = 0L

    /** Screens in use on the line and the line's maximum, set by the shell. */
    @Volatile var lineUse: (() -> Pair<Int, Int>?)? = null
    var busyScreens by mutableIntStateOf(0); private set
    /** Asking the provider, so a second tap does not ask again. */
    @Volatile private var checkingLine = false
    private var url: String? = null

    /** Tapping the picture: play/pause, or show the bars. The shell decides. */
    @Volatile var onVideoClick: (() -> Unit)? = null

    @Volatile private var released = false
    private var eventThread: Thread? = null

    private val indexArg: Boolean
    private val videoOut: String

    // Ended / failed / loaded are written from the event-loop thread and read from
    // the poll thread.
    @Volatile private var endedFlag = false
    @Volatile private var failedFlag = false
    @Volatile private var loadedFlag = false

    // mpv's own warnings, folded so one message that repeats every frame cannot
    // bury everything else in the log.
    private var logged = 0
    private val seen = HashMap<String, Int>()
    private var hidden = 0

    // The surfaces offered to mpv, and the window id it is drawing into.
    private val surfaces = ArrayList<Component>()
    private var boundWid = 0L

    /** Late-night mode is on: the sound chain is quieter and tighter. */
    var night: Boolean = false
        set(v) { if (field != v) { field = v; applySound() } }

    // What each kind of track was asked to be. Kept across a reconnect and
    // across an episode-to-episode hop; live never carries it across channels,
    // since a language picked for one need not exist for the next.
    data class Wish(val lang: String?, val label: String?, val off: Boolean = false)
    private var keepAudio: Wish? = null
    private var keepSubs: Wish? = null
    /** Whether the viewer picked subtitles on this stream. */
    var subsChosen: Boolean = false; private set
    private var wantAudio = Wish(null, null)
    private var wantSubs = Wish(null, null, true)
    private var wishesDone = false

    init {
        // The newest player becomes current, even one that fails to start below.
        current = this

        // Be a quiet player drawn into a window and nothing else: no config file,
        // scripts or bindings, and mpv draws no OSD or cursor of its own.
        listOf(
            "config" to "no",
            "load-scripts" to "no",
            "ytdl" to "no",
            "osc" to "no",
            "terminal" to "no",
            "input-default-bindings" to "no",
            "input-vo-keyboard" to "no",
            "input-cursor" to "no",
            "cursor-autohide" to "no",
            // Off Windows the output stays open between files: closing it hands the process Xlib's
            // default error handler, which ends it on the next harmless X error (see [bind]).
            "force-window" to if (onWindows) "no" else "yes",
            "idle" to "yes",          // stay open showing nothing between files
            "keep-open" to "yes",
            "audio-display" to "no",
            "sub-auto" to "no",
            "audio-file-auto" to "no",
        ).forEach { (n, v) -> setOption(n, v) }

        // Hardware decoding: auto-safe unless sp.hw says otherwise.
        setOption("hwdec", System.getProperty("sp.hw") ?: "auto-safe")

        // No video output until a surface is attached.
        setOption("vo", "null")

        // Some servers only answer a known player's user agent.
        setOption("user-agent", "VLC/3.0.21 LibVLC/3.0.21")

        // A dropped connection comes back rather than ending.
        setOption("stream-lavf-o", "reconnect=1,reconnect_streamed=1,reconnect_delay_max=4")
        setOption("network-timeout", "15")

        // Bounded demuxer cache, forward and back.
        setOption("demuxer-max-bytes", "96MiB")
        setOption("demuxer-max-back-bytes", "24MiB")
        setOption("cache", "yes")
        // One second of refill before resuming; start() later sets this for each stream.
        setOption("cache-pause-wait", "1")

        // Shorter probing = faster first frame.
        setOption("demuxer-lavf-analyzeduration", "0.3")
        setOption("demuxer-lavf-probesize", "500000")
        setOption("demuxer-lavf-probe-info", "nostreams")

        // AC3/E-AC3 dynamic range compression.
        setOption("ad-lavc-ac3drc", "1")

        // The startup sound chain, before the output's channels are known.
        setOption("af", soundChain(false, null))

        // Operator escape hatch: `sp.mpv=key=value;key=value` sets raw mpv options.
        System.getProperty("sp.mpv")?.split(';')
            ?.map { it.split('=', limit = 2) }
            ?.filter { it.size == 2 }
            ?.forEach { (n, v) -> setOption(n.trim(), v.trim()) }

        if (mpv.mpv_initialize(ctx) < 0)
            throw IllegalStateException("The video player could not start.")

        // Subtitle text arrives as property changes (format 1: string).
        mpv.mpv_observe_property(ctx, 1L, "sub-text", 1)
        // Warnings and errors only, into our log.
        mpv.mpv_request_log_messages(ctx, "warn")

        eventThread = Thread({ events() }, "mpv-events").also { it.isDaemon = true; it.start() }

        Log.i("mpv", "mpv ${get("mpv-version")} · FFmpeg ${get("ffmpeg-version")}")

        // Newer mpv wants loadfile's playlist position before the options;
        // feed a literal -1 for those builds. Older builds lack the argument.
        indexArg = Regex("""\bv?0\.(\d+)""").find(get("mpv-version") ?: "")?.groupValues?.get(1)?.toIntOrNull()
            ?.let { it >= 38 } ?: true

        // The operator can pin a specific vo with sp.vo if a driver misbehaves.
        videoOut = System.getProperty("sp.vo") ?: "gpu-next,gpu"
    }

    /** Live channels have keys starting with "l". */
    val isLive get() = playingKey?.startsWith("l") ?: false

    // --- remembering the last watch ------------------------------------------

    /** Put back what was last watched, from what was remembered last time. */
    fun restorePlayed(s: String?) {
        // A line in any other shape, or with bad numbers, leaves nothing to restore.
        lastPlayed = runCatching {
            s?.split('\t')?.takeIf { it.size == 4 }
                ?.let { Played(it[0], it[1].toInt(), it[2], it[3].toLong()) }
        }.getOrNull()
    }

    /** Remember what is being watched, and hand it to [savePlayed]. */
    fun note(what: String, stream: Int, name: String) {
        // The name has its tabs replaced, since the tab separates the four saved fields.
        val p = Played(what, stream, name.replace('\t', ' '), System.currentTimeMillis())
        lastPlayed = p
        runCatching { savePlayed?.invoke("${p.what}\t${p.stream}\t${p.name}\t${p.at}") }
    }

    /** Stalls in the last ten minutes. */
    fun stalls(): Int = synchronized(stallTimes) {
        val cutoff = System.currentTimeMillis() - 600_000
        // Oldest first, so entries older than ten minutes are dropped from the front.
        while (stallTimes.isNotEmpty() && stallTimes.first() < cutoff) stallTimes.removeFirst()
        stallTimes.size
    }

    // --- mpv C API plumbing --------------------------------------------------

    private fun get(name: String): String? {
        val p = mpv.mpv_get_property_string(ctx, name) ?: return null
        val s = p.getString(0, "UTF-8")
        // The string is copied out before mpv frees its buffer.
        mpv.mpv_free(p)
        return s
    }

    private fun set(name: String, value: String): Int =
        mpv.mpv_set_property_string(ctx, name, value)

    private fun command(vararg args: String): Int =
        mpv.mpv_command(ctx, arrayOf(*args, null))

    private fun setOption(n: String, v: String) { mpv.mpv_set_option_string(ctx, n, v) }

    private fun logMpv(prefix: String, text: String) {
        val kind = "$prefix:${text.replace(Regex("""\d+"""), "#").take(80)}"
        // How often this kind was seen before, counted under the lock.
        val n = synchronized(seen) { (seen[kind] ?: 0).also { seen[kind] = it + 1 } }
        // Each kind is logged at most three times; numbers become "#" so lines that differ only in
        // counts fold together.
        if (n >= 3) { hidden++; return }
        // At most 2000 warnings per player.
        if (logged++ < 2000) Log.w("mpv", "$prefix: ${text.take(300)}")
    }

    /** Restart the warning summary on a newly opened source. */
    private fun newVideoLog() {
        if (hidden > 0) Log.i("mpv", "$hidden repeated mpv lines not logged")
        hidden = 0
        synchronized(seen) { seen.clear() }
    }

    // --- mpv -> us (events) --------------------------------------------------

    private fun events() {
        try { eventLoop() } catch (t: Throwable) {
            if (!released) Log.w("mpv", "events stopped: ${t.message}")
        }
    }

    private fun eventLoop() {
        while (!released) {
            val e = mpv.mpv_wait_event(ctx, 0.5) ?: continue
            // Checked again after the wait so nothing touches mpv once release() has begun.
            if (released) break
            // Event id at offset 0, event data pointer at offset 16.
            when (e.getInt(0)) {
                // End of file: reason 0 is the end, 4 an error.
                7 -> e.getPointer(16)?.let { data ->
                    when (data.getInt(0)) {
                        0 -> endedFlag = true
                        4 -> failedFlag = true
                    }
                }
                // Log message: prefix at 0, text at 16.
                2 -> e.getPointer(16)?.let { d ->
                    val text = d.getPointer(16)?.getString(0, "UTF-8")?.trim().orEmpty()
                    if (text.isNotEmpty()) logMpv(d.getPointer(0)?.getString(0) ?: "", text)
                }
                // File loaded.
                8 -> loadedFlag = true
                // Property change: name at 0, format at 8, data at 16.
                22 -> e.getPointer(16)?.let { p ->
                    val name = p.getPointer(0)?.getString(0)
                    if (name == "sub-text") {
                        // Format 1 is a string; anything else, such as no subtitle, clears the
                        // line.
                        subText = if (p.getInt(8) == 1)
                            p.getPointer(16)?.getPointer(0)?.getString(0, "UTF-8").orEmpty()
                        else ""
                    }
                }
            }
        }
    }

    // --- attach a Compose surface as the render window -----------------------

    /**
     * Give mpv a surface to draw into. The last attached one that is displayable
     * wins; detaching falls back to whatever is still attached. With no surface
     * mpv gets `vo=null`.
     */
    fun attach(c: Component) {
        if (released) return
        surfaces.remove(c); surfaces.add(c); bind()
    }

    fun detach(c: Component) {
        if (released) return
        surfaces.remove(c); bind()
    }

    private fun bind() {
        val target = surfaces.lastOrNull { it.isDisplayable }
        val wid = target?.let { Native.getComponentID(it) } ?: 0L
        // The same window again changes nothing, so re-attaching does not re-select the video
        // track.
        if (wid == boundWid) return
        boundWid = wid
        val xErrors = if (onWindows) null else awtErrors
        if (wid != 0L) {
            set("wid", wid.toString())
            set("vo", videoOut)
        } else {
            set("vo", "null")
        }
        // The old output has closed, and mpv's X11 one leaves Xlib's exiting handler: AWT's goes back.
        if (xErrors != null) X11.INSTANCE.XSetErrorHandler(xErrors)
        // Re-select the current video track so it reaches the new output.
        if (playingKey != null) {
            get("vid")?.takeIf { it != "no" }?.let { v ->
                set("vid", "no")
                set("vid", v)
            }
        }
    }

    /** Lift subtitles above the controls while they show. */
    fun subtitlesAbove(controls: Boolean) {
        // While the controls show, subtitles sit at 80% height, above them.
        if (!released) set("sub-pos", if (controls) "80" else "100")
    }

    /** A diagnostic read of one mpv property, so the shell can ask where a setting landed. */
    fun prop(name: String): String? = if (released) null else get(name)

    /** The bits that say where mpv drew and onto what. */
    fun drawInfo(): String =
        if (released) "" else listOf("current-vo", "vo-configured", "osd-width", "osd-height",
            "hwdec-current", "wid").joinToString(" ") { "$it=${get(it)}" }

    /** Rebuild the sound filter chain for the current night mode and downmix. */
    private fun applySound() {
        if (released) return
        val chain = soundChain(night, downmixTo)
        val r = set("af", chain)
        if (r < 0) Log.w("mpv", "sound filters not taken ($r): $chain")
        else Log.i("mpv", "sound filters: $chain")
    }

    /**
     * Asks mpv what layout its output takes when the source has more channels
     * than the speakers, once per source, and puts that mix into the chain.
     */
    private var downmixTo: String? = null
    private var soundCheckedFor: String? = null
    private fun checkDownmix() {
        // Checked once per stream; a mix once found stays in the chain for later streams.
        if (soundCheckedFor == playingKey || downmixTo != null) return
        val inCh = get("audio-params/channel-count")?.toIntOrNull() ?: return
        val outCh = get("audio-out-params/channel-count")?.toIntOrNull() ?: return
        soundCheckedFor = playingKey
        // Only more source channels than output channels needs a mix; a count of zero or less is
        // ignored.
        if (inCh <= outCh || outCh <= 0) return
        val layout = get("audio-out-params/channels") ?: return
        if (layout.isBlank()) return
        downmixTo = layout
        Log.i("mpv", "$inCh channels on $outCh speakers: the mix to $layout comes before the limiter")
        applySound()
    }

    /** Picture fit: 1 fills by cropping, 2 stretches, anything else keeps the aspect. */
    fun picture(mode: Int) {
        set("keepaspect", if (mode == 2) "no" else "yes")
        set("panscan", if (mode == 1) "1.0" else "0.0")
    }

    /** Subtitle presentation, applied by [start] on each open. */
    var subStyle: Triple<Int, Boolean, Boolean> = Triple(1, false, false) // size, yellow, box

    private fun applySubStyle() {
        val (size, yellow, box) = subStyle
        set("sub-font-size", when (size) { 0 -> "44"; 2 -> "68"; else -> "55" })
        set("sub-bold", "yes")
        set("sub-color", if (yellow) "#FFFFD24A" else "#FFFFFFFF")
        set("sub-border-color", "#FF000000")
        set("sub-border-size", if (box) "0" else "3")
        set("sub-back-color", if (box) "#B3000000" else "#00000000")
        set("sub-shadow-offset", if (box) "0" else "1")
        set("sub-margin-y", "34")
    }

    /** A recording served one minute per URL: [urlAt] gives the piece for a minute. */
    class Shift(val lengthMs: Long, val urlAt: (minute: Int) -> String?)
    @Volatile private var shiftWant = -1L
    private var shiftWantUntil = 0L
    val isTimeshift get() = shift != null
    private var shift: Shift? = null
    // Where the current piece starts on the shown clock, and mpv's time-pos
    // at that start.
    private var shiftBase = 0L
    private var shiftZero = Double.NaN
    private var startAt = 0L

    /**
     * With a [timeshift], a start a minute or more in opens the piece for that
     * minute and seeks on within it once it is cached.
     */
    fun play(
        key: String, url: String, startMs: Long = 0L,
        subLang: String = "", audioLang: String = "", pickedSub: String? = null,
        timeshift: Shift? = null,
    ) {
        if (released) return
        // Asking again for what already plays resumes it if paused rather than reopening; after an
        // error or the end, it reopens.
        if (playingKey == key && error == null && !ended) { if (!playing) toggle(); return }
        synchronized(lock) {
        playingKey = key; this.url = url; retryAt = 0L
        startAt = startMs
        Log.i("play", "start $key" + if (startMs > 0) " at ${startMs / 1000} s" else "")
        // changeSpeed writes speed, which is read by the shell, so it is only called when the
        // speed is not already normal.
        if (speed != 1f) changeSpeed(1f)     // every stream opens at normal speed
        error = null; ended = false; ready = false; position = 0L; duration = timeshift?.lengthMs ?: 0L
        subText = ""; retries = 0; troubleAt = 0L; switches = 0; stillSince = 0L
        drops = 0; stallSince = 0L
        synchronized(stallTimes) { stallTimes.clear() }; struggling = false; inCache = false
        lastCacheEnd = 0L; playedAt = now(); pictureRetried = false; noPictureDone = false
        busyScreens = 0; checkingLine = false
        shift = timeshift; shiftBase = 0L; shiftZero = Double.NaN; shiftWant = -1L
        // Live does not carry audio/subtitle language across channels: a pick for one
        // channel need not exist on the next.
        val live = key.startsWith("l")
        fun wishFor(l: String) = if (l.isEmpty()) Wish(null, null, true) else Wish(l, null)
        // Live never takes the kept audio wish, so a channel always starts from audioLang.
        val keepA = if (live) null else keepAudio
        wantAudio = keepA ?: Wish(audioLang.ifEmpty { null }, null)
        wantSubs = when {
            // An explicit pick always wins.
            pickedSub != null -> wishFor(pickedSub)
            // For films and series a kept subtitle pick, "Off" included, beats the default
            // language.
            !live -> keepSubs ?: wishFor(subLang)
            else -> wishFor(subLang)
        }
        subsChosen = false
        wishesDone = false
        newVideoLog()
        // Only a timeshift start of a minute or more goes through reshift; a timeshift from zero
        // opens at 0, since the piece itself is the start.
        if (timeshift != null && startMs >= 60_000) reshift(startMs)
        else start(url, if (timeshift != null) 0L else startMs)
        }   // synchronized
    }

    /** Where a reopen should carry on from: where we are, or where we asked to start. */
    private fun resumeAt(): Long {
        if (isLive) return 0
        // For film, a known position replaces startAt, so a reopen before the first frame still
        // uses the asked start.
        if (position > 0) startAt = position
        return startAt
    }

    /** Re-open the current stream carrying on from [ms], shifting or not as it came. */
    private fun reopen(ms: Long) {
        if (shift != null) reshift(ms) else url?.let { start(it, ms) }
    }

    /**
     * Open the piece for the minute [ms] falls in; the rest of the way is a
     * seek once enough of it is cached.
     */
    private fun reshift(ms: Long) {
        val sh = shift ?: return
        // The minute is clamped to the last whole minute of the recording. lengthMs 150_000 allows
        // minutes 0 to 2, so 200_000 ms opens minute 2.
        val minute = (ms / 60_000).toInt().coerceIn(0, ((sh.lengthMs - 1) / 60_000).toInt().coerceAtLeast(0))
        val url = sh.urlAt(minute) ?: return
        this.url = url
        shiftBase = minute * 60_000L; shiftZero = Double.NaN
        position = shiftBase; startAt = shiftBase
        // A target within 1.5 s of the minute's start is not worth a second seek. 125_000 ms in
        // minute 2 is 5 s in, so shiftWant stays 125_000.
        shiftWant = if (ms - shiftBase > 1500) ms else -1L
        shiftWantUntil = now() + 20_000
        Log.i("play", "$playingKey from minute $minute" +
            (if (shiftWant >= 0) ", then ${(ms - shiftBase) / 1000} s in" else ""))
        start(url, 0)
    }

    private fun start(u: String, startMs: Long = 0) {
        // A per-file option value; one holding commas is written length-prefixed.
        fun kv(k: String, v: String) = if (v.contains(',')) "$k=%${v.length}%$v" else "$k=$v"
        // Clear the event flags before loadfile so an end-file from the previous file is not read
        // as this one ending or failing.
        gen++; endedFlag = false; failedFlag = false; loadedFlag = false
        applySubStyle()
        // Live resumes after a short refill; VOD buffers more before going on.
        set("cache-pause-wait", if (isLive) "1" else "3.5")
        val opts = buildList {
            add("pause=no")
            if (startMs > 0) add(kv("start", (startMs / 1000.0).toString()))
            wantAudio.lang?.let { add(kv("alang", "${iso3(it)},$it")) }
            if (wantSubs.off) add("sid=no") else wantSubs.lang?.let { add(kv("slang", "${iso3(it)},$it")) }
        }.joinToString(",")
        set("pause", "no")
        // Set here so the shell sees playing at once, not on the next poll.
        playing = true; userPaused = false   // set now, not by the next poll
        Previews.settle()
        // indexArg is true from mpv v0.38 on, and when the version cannot be read; only then does
        // loadfile take the -1 index before the options.
        if (indexArg) command("loadfile", u, "replace", "-1", opts)
        else command("loadfile", u, "replace", opts)
        lastProgress = -1; stillSince = 0; ready = false
        startedAt = now()
    }

    fun toggle() { if (released) return; playing = !playing; userPaused = !playing; set("pause", if (playing) "no" else "yes") }
    var speed by mutableStateOf(1f); private set
    /** Whether subtitles are switched off. */
    val subtitlesOff get() = get("sid") == "no"
    /** The tracks of the stream in front of us, which are not here while it buffers. */
    fun audioTracks(): List<Track> =
        tracks().filter { it.type == "audio" }.map { Track(it.id, label(it.lang, it.title, it.id), it.selected) }
    fun subtitleTracks(): List<Track> {
        val all = tracks().filter { it.type == "sub" }
        // "Off" is listed first and shows selected when no subtitle track is.
        return listOf(Track(-1, "Off", all.none { it.selected })) +
            all.map { Track(it.id, label(it.lang, it.title, it.id), it.selected) }
    }
    /** The viewer paused, as opposed to mpv pausing to refill. */
    @Volatile private var userPaused = false
    var muted by mutableStateOf(false); private set
    /** 0 to 100, the level libmpv is asked for. */
    var level by mutableIntStateOf(100); private set
    fun changeSpeed(v: Float) { speed = v; set("speed", v.toString()) }
    fun toggleMute() { muted = !muted; set("mute", if (muted) "yes" else "no") }
    fun seekTo(ms: Long) {
        if (released) return
        // Seeks stop a second short of a known duration, so a seek does not land on the
        // end-of-file. Without a duration, only negatives are clamped.
        val t = if (duration > 0) ms.coerceIn(0, (duration - 1000).coerceAtLeast(0)) else ms.coerceAtLeast(0)
        synchronized(lock) {
        if (shift == null) { command("seek", (t / 1000.0).toString(), "absolute"); position = t; startAt = t; return }
        // A target within what is cached ahead, or up to 15 s back, is a plain
        // seek in the open piece; anything else reopens at its minute.
        val ahead = ((get("demuxer-cache-duration")?.toDoubleOrNull() ?: 0.0) * 1000).toLong() - 1000
        val cur = position
        // A plain seek needs a known shiftZero and a target inside the open piece: no earlier than
        // its start or 15 s back, and no further than the cache reaches.
        if (!shiftZero.isNaN() && t >= shiftBase && t >= cur - 15_000 && t <= cur + ahead) {
            command("seek", (shiftZero + (t - shiftBase) / 1000.0).toString(), "absolute")
            position = t; startAt = t; shiftWant = -1L
        } else { retryAt = 0L; drops = 0; reshift(t); position = t }
        }   // synchronized
    }
    var volume: Int
        get() = level
        set(v) { level = v.coerceIn(0, 100); set("volume", level.toString()); if (muted && level > 0) toggleMute() }
    fun retry() {
        synchronized(lock) {
            if (url != null) { error = null; ended = false; retries = 0; drops = 0; retryAt = 0L; playedAt = now(); pictureRetried = false; noPictureDone = false; busyScreens = 0; checkingLine = false; troubleAt = 0; switches = 0; reopen(resumeAt()) }
        }
    }
    fun stop() {
        if (released) return
        synchronized(lock) {
            // Bumping gen makes any poll already reading discard its results.
            gen++; command("stop")
            playingKey = null; url = null; playing = false; ready = false; error = null; ended = false
            subText = ""; retryAt = 0L; busyScreens = 0; checkingLine = false
            videoWidth = 0; videoHeight = 0
            // Bumped so whatever watches the picture sees the stop.
            shift = null; frameNo++
        }
    }

    // --- polling: time/length/flags + reconnect arming -----------------------

    private var lastProgress = -1L; private var stillSince = 0L; private var diagAt = 0L
    fun poll(): Unit = synchronized(mpvUse) {
        if (released || playingKey == null) return
        // A pending reconnect is due: reopen and skip this poll. Until then, the poll reads
        // nothing.
        synchronized(lock) { if (retryAt != 0L) { if (now() >= retryAt) { retryAt = 0L; reopen(resumeAt()) }; return } }
        // Read gen before the unlocked mpv reads; if play, stop or a reopen bumps it meanwhile,
        // decide() is skipped so stale readings cannot overwrite the new stream's state.
        val g = gen      // a newer open or stop while reading makes this poll stale
        val t = get("time-pos")?.toDoubleOrNull()
        val dur = get("duration")?.toDoubleOrNull()
        val mpvPaused = get("pause") == "yes"
        val vw = get("video-params/w")?.toIntOrNull(); val vh = get("video-params/h")?.toIntOrNull()
        val vfps = get("estimated-vf-fps")?.toDoubleOrNull()?.toInt() ?: 0
        val frames = get("estimated-frame-number")?.toLongOrNull() ?: 0L
        val idle = get("core-idle")
        val eofReached = get("eof-reached") == "yes"
        val cache = get("paused-for-cache") == "yes"     // stalled refilling
        val cacheSecs = if (shiftWant >= 0) (get("demuxer-cache-duration")?.toDoubleOrNull() ?: 0.0) else 0.0
        // Whether the loaded file has a video track.
        val tracksPresent = loadedFlag && get("current-tracks/video/id") != null
        // The tracks are known once the file has loaded; take up the wished
        // languages then.
        if (!wishesDone && loadedFlag) applyWishes()
        if (ready) checkDownmix()
        // Why a channel does or does not come up: frames arriving versus a picture.
        val diag = if (now() - diagAt > 3000
            && (BuildConfig.BUILD_TYPE != "release" || (!ready && isLive))
        ) { diagAt = now(); "ready=$ready ${vw ?: 0}x${vh ?: 0} fps=$vfps t=${t?.let { "%.1f".format(Locale.US, it) }} idle=$idle pause=$mpvPaused forCache=$cache cache=${get("demuxer-cache-duration")} loaded=$loadedFlag video=$tracksPresent hw=${get("hwdec-current")}" } else null
        synchronized(lock) {
            // The readings were taken outside the lock, so the stream they describe may have been
            // replaced or stopped since.
            if (g != gen || playingKey == null || released) return   // a newer open/stop owns state now
            decide(t, dur, mpvPaused, vw, vh, vfps, frames, idle, eofReached, cache,
                tracksPresent, diag, cacheSecs)
        }
    }

    // Turns one poll's readings into state, and reconnects or gives up when
    // the stream is in trouble. Called under [lock].
    private fun decide(
        t: Double?, dur: Double?, mpvPaused: Boolean, vw: Int?, vh: Int?, vfps: Int,
        frames: Long, idle: String?, eofReached: Boolean, cache: Boolean,
        tracks: Boolean, diag: String?, cacheSecs: Double = 0.0,
    ) {
        // While the line is checked, no reconnect or give-up decisions are made.
        if (checkingLine) return
        val sh = shift
        if (t != null) {
            if (sh == null) position = (t * 1000).toLong().coerceAtLeast(0)
            else {
                // The clock's value the first time it runs is the piece's zero.
                if (shiftZero.isNaN() && idle == "no" && t > 0) shiftZero = t
                if (!shiftZero.isNaN()) {
                    val raw = t - shiftZero
                    // mpv's clock can wrap back by about 95443.717 s, the 33-bit, 90 kHz stream
                    // clock; a jump of more than an hour backwards is taken as that wrap and added
                    // back. With shiftZero = 95000.0 and t = 12.0, raw is about -94988 and d0
                    // comes to about 455.7 s.
                    val d0 = if (raw < -3600) raw + 95_443.717 else raw   // wrap of the stream's clock
                    position = shiftBase + (d0 * 1000).toLong().coerceAtLeast(0)
                    // Seek on to the wanted point once the cache reaches past
                    // it; give up waiting after the deadline or once there.
                    if (shiftWant >= 0) {
                        val into = (shiftWant - shiftBase) / 1000.0
                        // Stop waiting once 20 s have passed or playback has already reached
                        // within half a second of the target.
                        if (now() > shiftWantUntil || d0 >= into - 0.5) shiftWant = -1L
                        else if (d0 + cacheSecs >= into + 1) {
                            command("seek", (shiftZero + into).toString(), "absolute")
                            Log.i("play", "$playingKey on to ${into.toInt()} s into minute ${shiftBase / 60_000}")
                            position = shiftWant; startAt = shiftWant; shiftWant = -1L
                        }
                    }
                }
            }
        }
        if (sh != null) duration = sh.lengthMs
        else if (dur != null) duration = (dur * 1000).toLong().coerceAtLeast(0)
        playing = !mpvPaused
        // A pause counts only when the viewer asked and mpv is actually paused; mpv pausing to
        // refill is not a pause.
        val paused = userPaused && mpvPaused
        if (vw != null && vw != videoWidth) videoWidth = vw
        if (vh != null && vh != videoHeight) videoHeight = vh
        fps = vfps
        // A stall is mpv holding the picture to refill.
        if (cache && ready && !paused) {
            if (!inCache) {
                inCache = true; cacheSince = now()
                synchronized(stallTimes) { stallTimes.addLast(System.currentTimeMillis()) }
            }
            // Struggling after 4 s in one stall, or on a second stall in ten minutes.
            if (!struggling && (now() - cacheSince > 4000 || stalls() >= 2)) struggling = true
        } else {
            if (inCache) { inCache = false; lastCacheEnd = now() }
            // Calm for half a minute clears it, so it does not read forever.
            if (struggling && lastCacheEnd != 0L && now() - lastCacheEnd > 30_000) struggling = false
        }
        // Progress is frames or position moving on while mpv is not idle.
        val progress = frames * 1_000_000 + position
        // The first reading after an open only sets the baseline; a frame counts as fresh only
        // from the second poll on, and only while mpv is not idle.
        val freshFrame = progress != lastProgress && lastProgress != -1L && idle == "no"
        if (lastProgress == -1L) lastProgress = progress
        // A live channel with a video track but no picture size is not showing anything.
        val liveAudioOnly = isLive && tracks && (vw ?: 0) <= 0
        if (freshFrame && !liveAudioOnly) {
            lastProgress = progress; frameNo++
            ready = true
            stillSince = 0
            if (okSince == 0L) okSince = now()
        } else if (freshFrame) lastProgress = progress
        if (diag != null) Log.i("player", "$playingKey $diag")

        if (!isLive) {
            // A stream that has been playing for a minute clears what its stumbles cost.
            if (okSince != 0L && now() - okSince > 60_000) drops = 0
            // A failure before the first frame is left for the refused branch below; an end of
            // file reached counts only once playing.
            if (endedFlag || (ready && eofReached) || (failedFlag && ready)) {
                val how = if (failedFlag) "error" else "the stream ended"
                endedFlag = false
                // failedFlag stays set when not ready, so the refused check below still sees it.
                if (ready) failedFlag = false  // fail before the first frame: falls to retry below
                // An end more than 30 s before a known duration is a dropped connection, not the
                // end.
                if (duration > 0 && position < duration - 30_000) {
                    // Ended well before the end: the connection dropped, come back where it was.
                    if (error == null && retryAt == 0L) { filmTrouble("connection dropped ($how)", 2); return }
                } else ended = true
            }
            // Ten seconds refilling once playing is a reason to reconnect.
            if (ready && !paused && error == null && cache) {
                if (stallSince == 0L) stallSince = now()
                if (now() - stallSince > 10_000) { filmTrouble("buffering for 10 s", 3, switchAfter = true); return }
            } else stallSince = 0L
            // Refused before the first frame: two more tries, then give up.
            if ((failedFlag || eofReached || endedFlag) && error == null && !ready) {
                failedFlag = false; endedFlag = false
                if (retries < 2) {
                    // Waits grow 1200 ms, then 2400 ms; a third refusal gives up.
                    retries++; retryAt = now() + 1200L * retries
                    Log.i("play", "$playingKey refused, try again in ${1200L * retries} ms")
                    return
                }
                Log.w("play", "$playingKey: the server refused it")
                giveUp("This video did not start. Try again in a moment.")
            }
            // No picture within twenty seconds of asking for one.
            if (!ready && error == null && !paused) {
                if (stillSince == 0L) stillSince = now()
                if (now() - stillSince > 20_000) {
                    error = "This video did not start. Try again in a moment."
                    Log.w("play", "$playingKey: no picture after 20 s")
                    // The error is set only once, so this stop runs only once per open.
                    command("stop");
                }
            }
        } else {
            // Live: a minute of playing clears the reconnect count.
            if (okSince != 0L && now() - okSince > 60_000) retries = 0
            if (endedFlag || failedFlag || (eofReached && !paused)) {
                // Only a failure before any picture tries the other format.
                val lost = failedFlag && !ready        // failed to open at all
                val how = if (failedFlag) if (ready) "error" else "open error" else "the stream ended"
                endedFlag = false; failedFlag = false
                trouble(how, lost)
            } else if (paused) {                         // only a deliberate pause is patient
                stillSince = 0
                if (!ready) { startedAt = now(); playedAt = now() }
            } else if (ready) {
                if (!freshFrame) {
                    if (stillSince == 0L) stillSince = now()
                    // A live picture that stopped moving for 8 s while not paused is treated as a
                    // dropped stream.
                    if (now() - stillSince > 8_000) trouble("picture frozen for 8 s")
                }
            // Not showing a picture yet: reopen once, then another copy or server, then give up.
            } else if (error == null && retryAt == 0L) {
                // Order matters: one reopen at 8 s, then at 15 s another copy or server, then
                // after 15 s more, giving up.
                if (now() - playedAt > 15_000 && !noPictureDone) { noPictureDone = true; noPicture() }
                else if (!pictureRetried && now() - startedAt > 8_000) {
                    pictureRetried = true
                    Log.i("tune", "$playingKey: no picture in 8 s, open it again")
                    url?.let { start(it) }
                }
                else if (noPictureDone && now() - playedAt > 15_000) {
                    Log.w("tune", "$playingKey: still no picture, gave up")
                    giveUp("This channel is not answering. Try again or pick another one.")
                }
            }
        }
    }

    private fun noPicture() {
        val key = playingKey ?: return
        Log.i("tune", "$key: no picture in 15 s")
        // Each switch restarts the 15 s wait, so the next step waits for the new copy.
        if (nextCopy?.invoke(key) == true) { playedAt = now(); return }
        if (switchServer("no picture in 15 s")) { playedAt = now(); pictureRetried = true; return }
        Log.w("tune", "$key: no picture, no other copy or server")
        giveUp("This channel is not answering. Try again or pick another one.")
    }

    @Volatile private var retryAt = 0L       // when a pending reconnect is due, or 0
    private var drops = 0                    // VOD: how often we came back into the same film
    private var stallSince = 0L
    private var okSince = 0L                 // playing since when, for forgiving stumbles
    /** When the current open started, for the no-picture reopen. */
    private var startedAt = 0L
    /** The picture was already reopened once for not showing. */
    private var pictureRetried = false

    private val lock = Any()
    /** Held by [poll] while it reads mpv, and by [release] while it frees it. */
    private val mpvUse = Any()
    @Volatile private var gen = 0
    private var retries = 0
    private var troubleAt = 0L
    private var switches = 0
    private var noPictureDone = false
    /** When the picture was last asked for, for the no-picture checks. */
    private var playedAt = 0L

    /** Another copy of the channel to try; true if it took over. Set by the shell. */
    @Volatile var nextCopy: ((String) -> Boolean)? = null

    private fun filmTrouble(why: String, tries: Int, switchAfter: Boolean = false) {
        if (url == null) return
        stallSince = 0
        okSince = 0
        // A film reconnects up to tries times, waiting 1.5 s, 3 s, 4.5 s; drops clears after a
        // minute of steady play.
        if (drops < tries) {
            drops++
            val at = resumeAt()
            retryAt = now() + 1500L * drops
            Log.i("play", "$playingKey: $why, reconnect at ${at / 1000} s, try $drops in ${1500L * drops} ms")
            return      // reopen() carries on from [startAt]
        }
        // Only the buffering case moves to another server once retries run out.
        if (switchAfter && switchServer(why)) { drops = 0; return }
        Log.w("play", "$playingKey: $why, gave up after $drops tries")
        giveUp("The connection dropped. Try again.")
    }

    private fun switchServer(why: String): Boolean {
        // At most two automatic switches per open; retry and play reset the count.
        if (switches >= 2) return false
        val u = url ?: return false
        val (name, next) = failover?.invoke(u, false) ?: return false
        switches++; retries = 0
        url = next
        switchedByViewer = false
        switchedTo = name
        switchedAt = System.currentTimeMillis()
        Log.i("tune", "$why: switched to the $name server")
        if (shift != null) reshift(resumeAt()) else start(next, resumeAt())
        return true
    }

    /** The viewer asked for another server. */
    fun tryOtherServer(): Boolean = synchronized(lock) {
        if (playingKey == null || released) return false
        val u = url ?: return false
        val (name, next) = failover?.invoke(u, true) ?: return false
        retries = 0; drops = 0; url = next; error = null; busyScreens = 0
        struggling = false; inCache = false; lastCacheEnd = 0L
        playedAt = now(); pictureRetried = false; noPictureDone = false
        troubleAt = 0; switchedByViewer = true
        switchedTo = name
        switchedAt = System.currentTimeMillis()
        Log.i("tune", "viewer asked: switched to the $name server")
        if (shift != null) reshift(resumeAt()) else start(next, resumeAt())
        true
    }

    // Live trouble: try the other format on an open error, switch servers on
    // repeated trouble, otherwise reconnect with a growing wait.
    private fun trouble(why: String, stumble: Boolean = false) {
        val u = url ?: return
        val t = now(); stillSince = 0
        // Failing to open at all: try the other format of the same channel.
        if (stumble) otherFormat(u)?.let {
            url = it; Log.i("tune", "$playingKey: next try as ." + it.substringAfterLast('.'))
        }
        // A stream that had played starts its no-picture checks afresh.
        if (ready) {
            playedAt = t; pictureRetried = false; noPictureDone = false
        }
        // A second live trouble within 45 s switches servers if one is left, before spending
        // reconnect tries.
        if (troubleAt != 0L && t - troubleAt < 45_000 && switchServer(why)) { troubleAt = t; return }
        troubleAt = t
        if (retries >= 4) { if (error == null) giveUp("This channel is not answering. Try again or pick another one."); return }
        retries++; okSince = 0
        // Waits of 300 ms, then 800, 1600, 2400; a fifth trouble gives up.
        val wait = if (retries == 1) 300L else 800L * (retries - 1)
        retryAt = t + wait
        Log.i("tune", "reconnect ($why), try $retries in $wait ms")
    }

    /** The same live channel as .m3u8 instead of .ts, or the other way round. */
    private fun otherFormat(u: String) = when {
        // Only live URLs are swapped between .ts and .m3u8; anything else keeps its URL.
        !u.contains("/live/") -> null
        u.endsWith(".ts") -> u.removeSuffix(".ts") + ".m3u8"
        u.endsWith(".m3u8") -> u.removeSuffix(".m3u8") + ".ts"
        else -> null
    }

    /** Stop and show the error; the viewer retries by hand. */
    private fun giveUp(msg: String) { command("stop"); error = msg }

    // --- tracks --------------------------------------------------------------

    private class MpvTrack(
        val id: Int, val type: String, val lang: String, val title: String, val selected: Boolean,
    )

    private fun tracks(): List<MpvTrack> {
        val n = get("track-list/count")?.toIntOrNull() ?: return emptyList()
        return (0 until n).mapNotNull {
            MpvTrack(
                type = get("track-list/$it/type") ?: return@mapNotNull null,
                id = get("track-list/$it/id")?.toIntOrNull() ?: return@mapNotNull null,
                lang = get("track-list/$it/lang").orEmpty(),
                title = get("track-list/$it/title").orEmpty(),
                selected = get("track-list/$it/selected") == "yes",
            )
        }
    }

    fun chooseAudio(t: Track) {
        set("aid", t.id.toString()); tracksTick++
        if (!isLive) keepAudio = Wish(langOf(t.label), t.label)
    }

    fun chooseSubtitles(t: Track?) {
        val off = t == null || t.id < 0
        set("sid", if (off) "no" else t!!.id.toString())
        if (off) subText = ""
        tracksTick++
        subsChosen = true
        // Choosing "Off" is remembered too.
        if (!isLive) keepSubs = if (off) Wish(null, null, true) else Wish(langOf(t!!.label), t.label)
    }

    private fun label(lang: String, title: String, id: Int): String {
        val raw = listOf(title, lang.takeIf { it.isNotEmpty() }?.let { "[${langName(it)}]" })
            .filterNotNull().filter { it.isNotEmpty() }.joinToString(" - ").ifEmpty { "Track $id" }
        return clean(raw, id)
    }

    /** Language code to full name, so "[pl]" reads "[Polish]". */
    private fun langName(code: String): String {
        // Bibliographic codes such as "ger" resolve through iso3Map before Locale's own lookup.
        iso3Map[code.lowercase(Locale.ROOT)]?.getDisplayLanguage(Locale.ENGLISH)
            ?.takeIf { it.isNotBlank() }?.let { return it }
        val n = Locale.forLanguageTag(code).getDisplayLanguage(Locale.ENGLISH)
        // A code Locale does not know comes back unchanged rather than blank.
        return if (n.isNotBlank() && n != code) n else code
    }

    /**
     * Tidies a track label into "Language · title":
     *  - A bare "Track 2" title and a "- Team ..." credit are dropped.
     *  - A title that repeats the language loses the repeat.
     *  - "Greek, Modern" -> "Greek", "Norwegian Bokmaal" -> "Norwegian".
     *  - Without a bracketed language, a leading track number is stripped.
     */
    private fun clean(name: String, id: Int): String {
        if (id < 0) return "Off"
        // The first bracket is taken as the language; ends like "Greek, Modern" are shortened to a
        // plain name.
        val bracket = Regex("""\[(.+?)]""").find(name)?.groupValues?.get(1)
            ?.replace("Greek, Modern", "Greek")
            ?.replace("Norwegian Bokmaal", "Norwegian")
        var title = name.replace(Regex("""\s*-?\s*\[.+?]\s*$"""), "").trim()
            .replace(Regex("""^Track \d+$"""), "")
            .replace(Regex("""\s*-\s*Team\b.*$""", RegexOption.IGNORE_CASE), "").trim()
        if (bracket != null && title.startsWith(bracket, ignoreCase = true))
            title = title.substring(bracket.length).trim(' ', '-', '(', ')', '·')
        // No bracket: strip a leading "Track" and track number, keep the rest.
        if (bracket == null) {
            // With no bracket, an empty result falls back to the whole name, so the label is never
            // blank.
            return name.removePrefix("Track").trim().replace(Regex("""^\d+\s*-\s*"""), "").trim()
                .ifEmpty { name }
        }
        return if (title.isEmpty() || title.equals(bracket, ignoreCase = true)) bracket
        else "$bracket · $title"
    }

    /**
     * Takes up what was wished for on whatever tracks the stream has, by exact
     * label or by language.
     */
    private fun applyWishes() {
        val a = audioTracks(); val s = subtitleTracks()
        // Until tracks are listed, only the "Off" entry exists, so wishes wait for a later poll.
        if (a.isEmpty() && s.size <= 1) return
        wishesDone = true
        if (wantAudio.lang != null || wantAudio.label != null)
            // A wish already met by the selected track leaves the selection alone.
            if (a.none { it.selected && fits(it.label, wantAudio) })
                a.firstOrNull { fits(it.label, wantAudio) }?.let { set("aid", it.id.toString()) }
        if (wantSubs.off) set("sid", "no")
        else if (s.none { it.selected && fits(it.label, wantSubs) })
            s.firstOrNull { it.id >= 0 && fits(it.label, wantSubs) }?.let { set("sid", it.id.toString()) }
        tracksTick++
    }

    // Matches the wished label, or the code, the language's English, native or
    // French name, or its three-letter code as a whole word in the label.
    private fun fits(label: String, w: Wish): Boolean {
        w.label?.let { if (label.equals(it, ignoreCase = true)) return true }
        val code = w.lang ?: return false
        val loc = Locale.forLanguageTag(code)
        // isO3Language throws for a language with no three-letter code; it then counts as blank
        // and is skipped.
        val iso3 = runCatching { loc.isO3Language }.getOrDefault("")
        for (name in listOf(code, loc.getDisplayLanguage(Locale.ENGLISH), loc.getDisplayLanguage(loc), loc.getDisplayLanguage(Locale.FRENCH), iso3)) {
            if (name.isBlank()) continue
            // The name must stand as a whole word. "en" matches "[en]" but not "Fr*en*ch".
            if (Regex("(^|[^a-z])${Regex.escape(name.lowercase(Locale.ROOT))}([^a-z]|$)").containsMatchIn(label.lowercase(Locale.ROOT))) return true
        }
        return false
    }

    /** The language of a chosen label, matched on the language's English name. */
    private fun langOf(label: String): String? = Locale.getAvailableLocales()
        .firstOrNull { val n = it.getDisplayLanguage(Locale.ENGLISH); n.isNotBlank() && label.contains(n, true) }
        ?.language

    /** The three-letter code mpv matches tracks by, or the code itself. */
    private fun iso3(code: String): String =
        runCatching { Locale.forLanguageTag(code).isO3Language }.getOrDefault(code)

    /** Stop the event loop and free mpv. */
    fun release() {
        if (released) return
        released = true
        // Wake and join the event loop before destroying the handle it waits on;
        // if it is still busy, leave mpv alone rather than free it under it.
        mpv.mpv_wakeup(ctx)
        // Wake the event thread and wait up to 2 s for it to leave mpv_wait_event.
        eventThread?.let { t -> runCatching { t.join(2000) } }
        runCatching { command("stop") }
        // If the thread is still inside mpv, the handle is left rather than freed under it.
        if (eventThread?.isAlive == true) { Log.w("mpv", "events thread still busy: mpv not freed"); return }
        synchronized(mpvUse) { mpv.mpv_terminate_destroy(ctx) }
        if (!onWindows) X11.INSTANCE.XSetErrorHandler(awtErrors)
    }

    private fun now() = System.currentTimeMillis()

    companion object {
        /** The most recently created player. */
        @Volatile
        var current: Player? = null
            private set

        private val onWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")
        /** AWT's X error handler, read at the first [bind] before mpv's output has ever opened. */
        private val awtErrors by lazy { X11.INSTANCE.XSetErrorHandler(null).also { X11.INSTANCE.XSetErrorHandler(it) } }

        /** Two- and three-letter language codes, bibliographic forms too, to locales. */
        private val iso3Map: HashMap<String, Locale> by lazy {
            HashMap<String, Locale>().also { m ->
                for (l in Locale.getISOLanguages()) {
                    val loc = Locale.forLanguageTag(l)
                    // A locale with no three-letter code is kept under its two-letter code only.
                    runCatching { m[loc.isO3Language] = loc }
                    m[l] = loc
                }
                // Bibliographic three-letter codes that differ from the terminology ones Locale
                // returns.
                mapOf("fre" to "fr", "ger" to "de", "dut" to "nl", "chi" to "zh", "cze" to "cs",
                    "gre" to "el", "per" to "fa", "rum" to "ro", "slo" to "sk", "alb" to "sq",
                    "arm" to "hy", "baq" to "eu", "bur" to "my", "geo" to "ka", "ice" to "is",
                    "mac" to "mk", "mao" to "mi", "may" to "ms", "tib" to "bo", "wel" to "cy")
                    .forEach { (b, t) -> m[b] = Locale.forLanguageTag(t) }
            }
        }

        /** Shown when the line's screens are all in use. */
        const val BUSY = "Playing on another screen"

        /** Rebuffer wait for live channels, ms. */
        var liveCaching = 1000

        /** Rebuffer wait for VOD, ms. */
        var vodCaching = 3500

        val version: String get() = "mpv"
    }
}

/**
 * Constant false, so any code guarded by it never runs.
 */
private const val SCREEN_CHECK = false

/** The one sound chain every playback path builds. [downmixTo]: null = keep
 *  the source's channel layout, otherwise the channel layout to downmix to
 *  (e.g. "stereo"). [night] puts a compressor ahead of the limiter. */
fun soundChain(night: Boolean, downmixTo: String?): String {
    // The trailing comma chains the compressor into the limiter inside one lavfi graph.
    val comp = if (night) "acompressor=threshold=0.1:ratio=4:attack=20:release=250:makeup=2.5:knee=2.8," else ""
    val limit = "alimiter=limit=0.97:attack=5:release=50:level=0"
    val body = "lavfi=[$comp$limit]"
    // Downmixing comes first so the limiter works on the final channel layout.
    return if (downmixTo != null) "format=channels=[$downmixTo],$body" else body
}
