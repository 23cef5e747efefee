package com.zalrizo.desktop.play

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap

import com.zalrizo.desktop.Log
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer

import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * A second, small libmpv instance that plays a muted preview and renders it
 * in software ("sw") into [Frame]s, which are published as [frame].
 *
 * Everything that can fail ends in [State.Failed] and is logged; callers then
 * show no preview.
 */
class PreviewPlayer {
    enum class State { Idle, Loading, Playing, Done, Failed }

    private val mpv = MpvLib.lib
    private val render = MpvRenderLib.lib
    private val core = mpv.mpv_create() ?: error("The preview player could not start.")
    private var rctx: Pointer? = null
    private val wake = Semaphore(0)
    /**
     * Kept in a field so JNA keeps the callback alive while libmpv may still call it. It only
     * releases a permit; drawing happens on the render thread.
     */
    private val update = MpvRenderLib.UpdateFn { wake.release() }
    @Volatile private var released = false
    private var renderThread: Thread? = null
    private var eventThread: Thread? = null

    var state by mutableStateOf(State.Idle)
        private set
    var frame by mutableStateOf<ImageBitmap?>(null)
        private set

    /** The key of the preview being shown. */
    var key: String? by mutableStateOf(null)
        private set

    /** Whether the preview plays without sound. */
    var muted by mutableStateOf(true)
        private set

    @Volatile private var gen = 0
    @Volatile private var startedAt = 0L

    /** Commands to this instance run one at a time on this thread. */
    private val jobs = Executors.newSingleThreadExecutor { Thread(it, "preview-commands").apply { isDaemon = true } }

    init {
        listOf(
            "config" to "no",
            "load-scripts" to "no",
            "ytdl" to "no",
            "osc" to "no",
            "terminal" to "no",
            "input-default-bindings" to "no",
            "input-vo-keyboard" to "no",
            "input-cursor" to "no",
            "force-window" to "no",
            "idle" to "yes",
            "keep-open" to "no",
            "audio-display" to "no",
            "sub-auto" to "no",
            "audio-file-auto" to "no",
            "sid" to "no",
            "osd-level" to "0",
            "vo" to "libmpv",
        ).forEach { (k, v) -> setInitOption(k, v) }
        setInitOption("hwdec", "auto-copy-safe")
        setInitOption("mute", "yes")
        setInitOption("user-agent", "VLC/3.0.21 LibVLC/3.0.21")
        setInitOption("network-timeout", "12")
        setInitOption("cache", "yes")
        setInitOption("cache-secs", "12")
        setInitOption("demuxer-max-bytes", "24MiB")
        setInitOption("demuxer-max-back-bytes", "4MiB")
        setInitOption("demuxer-lavf-analyzeduration", "0.3")
        setInitOption("demuxer-lavf-probesize", "500000")
        setInitOption("demuxer-lavf-probe-info", "nostreams")
        if (mpv.mpv_initialize(core) < 0) error("The preview player could not start.")

        // 1: API type
        val params = Params(1).apply { set(0, 1, cString("sw")) }
        // A pointer-sized out slot, cleared so that it reads null if creation fails.
        val rep = Memory(Native.POINTER_SIZE.toLong()).apply { clear() }
        val r = render.mpv_render_context_create(rep, core, params.mem)
        // The context is kept only when creation succeeded.
        rctx = rep.getPointer(0L).takeIf { r >= 0 }
        if (rctx == null) {
            // Without a renderer there is no preview: play() reports Failed.
            Log.w("preview", "no software renderer (${mpv.mpv_error_string(r)})")
        } else {
            render.mpv_render_context_set_update_callback(rctx!!, update, null)
            renderThread = Thread(::renderLoop, "preview-render").apply { isDaemon = true; start() }
            eventThread = Thread(::eventLoop, "preview-events").apply { isDaemon = true; start() }
            Log.i("preview", "preview player ready (software picture ${W}×$H)")
        }
    }

    /** loadfile takes an index argument from libmpv 0.38 on; an unknown version gets it too. */
    private val indexArg: Boolean = run {
        val v = get("mpv-version") ?: ""
        // "mpv v0.37.0" (or a release build's "mpv 0.37.0") gives 37, so no index; "v0.38.0" gives
        // 38, so the index is passed. A version string without a match also gets it.
        Regex("""\bv?0\.(\d+)""").find(v)?.groupValues?.get(1)?.toIntOrNull()?.let { it >= 38 } ?: true
    }

    /** Start (or restart) the preview of [key] at [startMs]. */
    fun play(key: String, url: String, startMs: Long) {
        if (released || rctx == null) { state = State.Failed; return }
        // A repeated call for the preview already loading or playing does not reload it.
        if (this.key == key && (state == State.Loading || state == State.Playing)) return
        gen++
        this.key = key
        frame = null
        state = State.Loading
        startedAt = System.currentTimeMillis()
        // The mute value is taken now, so the queued job uses the setting in force at this call.
        val muteNow = muted
        // The start is passed in whole seconds: 90_500 ms gives start=90.
        val options = "start=${startMs / 1000}"
        later {
            set("mute", if (muteNow) "yes" else "no")
            if (indexArg) command("loadfile", url, "replace", "-1", options)
            else command("loadfile", url, "replace", options)
        }
        Log.d("preview", "preview $key from ${startMs / 1000} s")
    }

    /** Stops the preview. */
    fun stop() {
        if (released) return
        gen++
        if (this.key != null) later { command("stop") }
        key = null
        frame = null
        state = State.Idle
    }

    /** Waits up to 1.5 s for the queued commands to finish. */
    fun settle() {
        if (released) return
        runCatching {
            // The executor has one thread, so this empty job finishes only after everything queued
            // before it. A timeout or failure is ignored.
            jobs.submit {}.get(1500, TimeUnit.MILLISECONDS)
        }
    }

    /** The preview position in milliseconds. */
    fun position(): Long = (get("time-pos")?.toDoubleOrNull() ?: 0.0).times(1000).toLong()

    fun setSound(on: Boolean) {
        muted = !on
        later { set("mute", if (on) "no" else "yes") }
    }

    /**
     * Free the instance. Anything already in the queue runs first; if a
     * thread is still busy after the deadline, the instance is left alive:
     * freeing the core a thread is still inside is worse than leaking it.
     */
    fun release() {
        if (released) return
        released = true
        // Wakes the render thread, and mpv_wakeup ends the event wait, so both loops see the
        // release.
        wake.release()
        runCatching { mpv.mpv_wakeup(core) }
        jobs.shutdown()
        runCatching { jobs.awaitTermination(2, TimeUnit.SECONDS) }
        listOfNotNull(eventThread, renderThread).forEach {
            runCatching { it.join(2_000) }
        }
        // If a thread is still in libmpv, freeing the core or the context
        // underneath it is worse than leaking.
        runCatching { command("stop") }
        if (listOfNotNull(eventThread, renderThread).any { it.isAlive }) {
            Log.w("preview", "a preview thread is still busy: mpv not freed")
            return
        }
        // The render context is freed before the core it was created from.
        rctx?.let { render.mpv_render_context_free(it) }
        mpv.mpv_terminate_destroy(core)
    }

    /** Any failure ends the event loop and is logged unless the player was released. */
    private fun eventLoop() {
        runCatching { events() }.onFailure { if (!released) Log.w("preview", "events stopped: ${it.message}") }
    }

    private fun events() {
        while (!released) {
            // The 0.5 s wait lets the loop check the release and the time limits even when no
            // events arrive.
            val e: Pointer = mpv.mpv_wait_event(core, 0.5) ?: continue
            if (released) break
            when (e.getInt(0)) {
                // 7: end of file
                7 -> {
                    // The event's data pointer sits at offset 16, after the id, the error code and
                    // the 64-bit reply value.
                    val d = e.getPointer(16)
                    // Reason 4 is an error; reason 2 (a stop or a replacement) leaves the state as it is.
                    if (d != null && key != null && d.getInt(0) != 2) state = if (d.getInt(0) == 4) State.Failed else State.Done
                }
            }
            // A preview plays for at most a minute.
            if (state == State.Playing && System.currentTimeMillis() - startedAt > 60_000L) {
                command("stop")
                state = State.Done
            }
            // No picture at all in 12 s is a stream that does not open: the
            // preview turns off.
            if (state == State.Loading && System.currentTimeMillis() - startedAt > 12_000L) {
                command("stop")
                state = State.Failed
                Log.i("preview", "$key: no picture in 12 s")
            }
        }
    }

    /**
     * Renders in software into a ring of three [W]×[H] frames.
     */
    private fun renderLoop() {
        val ctx = rctx ?: return
        val frames = Array(3) { Frame(W, H) }
        var next = 0
        // Two ints: the width, then the height.
        val size = Memory(8).apply { setInt(0, W); setInt(4, H) }
        val fmt = cString("bgr0")
        val stride = Memory(8)
        val draw = Params(4)
        // A flag value of 1 means true.
        val skipMem = Memory(4).apply { setInt(0, 1) }
        // 13: skip rendering
        val skip = Params(1).apply { set(0, 13, skipMem) }
        var lastAt = 0L
        var failures = 0
        while (!released) {
            try {
                // The 250 ms limit bounds how long a release takes to be
                // noticed; drainPermits() swallows the wakeups that piled up
                // while drawing.
                wake.tryAcquire(250, TimeUnit.MILLISECONDS)
                wake.drainPermits()
                if (released) break
                // Bit 1: a new frame is available.
                if ((render.mpv_render_context_update(ctx) and 1L) == 0L) continue
                // At most one picture every 38 ms; updates in between are skipped.
                val g = gen
                val now = System.nanoTime()
                // 38 ms between pictures caps the preview at about 26 pictures per second.
                if (key == null || now - lastAt < 38_000_000L) {
                    render.mpv_render_context_render(ctx, skip.mem)
                    continue
                }
                val f = frames[next]
                // The stride parameter is a size_t, so its width follows the pointer size: 8 bytes
                // on 64-bit, 4 on 32-bit.
                if (Native.POINTER_SIZE == 8) stride.setLong(0, f.stride.toLong()) else stride.setInt(0, f.stride)
                // 17..20: software size, format, stride and pointer
                draw.set(0, 17, size)
                draw.set(1, 18, fmt)
                draw.set(2, 19, stride)
                draw.set(3, 20, f.ptr)
                val r = render.mpv_render_context_render(ctx, draw.mem)
                if (r < 0) {
                    // The failure count is never reset, so at most three render failures are
                    // logged per instance.
                    if (failures++ < 3) Log.w("preview", "render failed")
                    continue
                }
                lastAt = now
                f.bitmap.notifyPixelsChanged()
                // The next draw goes into a different buffer from the one just published.
                next = (next + 1) % frames.size
                // The picture is published only if nothing has changed while
                // we were drawing.
                if (gen == g && key != null) {
                    frame = f.bitmap.asComposeImageBitmap()
                    if (state == State.Loading) state = State.Playing
                }
            } catch (t: Throwable) {
                // Only a release ends the loop; other failures are logged a
                // few times and retried.
                if (released) break
                if (failures++ < 3) Log.w("preview", "render: ${t.message}")
                Thread.sleep(100)
            }
        }
    }

    private fun setInitOption(n: String, v: String) = mpv.mpv_set_option_string(core, n, v)
    private fun get(n: String): String? {
        if (released) return null
        val p = mpv.mpv_get_property_string(core, n) ?: return null
        // The string is copied before libmpv's copy is freed.
        return p.getString(0L, "UTF-8").also { mpv.mpv_free(p) }
    }
    private fun set(n: String, v: String) = mpv.mpv_set_property_string(core, n, v)
    private fun command(vararg a: String): Int =
        mpv.mpv_command(core, (a.toList() + null).toTypedArray())

    /** Post-release commands become no-ops; failures are logged. */
    private fun later(job: () -> Unit) {
        if (released) return
        // The release is checked again when the job runs, because it may have come after the job
        // was queued.
        jobs.execute { if (!released) runCatching(job).onFailure { Log.w("preview", "command: ${it.message}") } }
    }

    companion object { const val W = 960; const val H = 540 }
}
