package com.zalrizo.desktop.play

import com.sun.jna.Pointer

/** Thin Kotlin wrapper over one mpv core context. */
class MpvHandle {
    private val mpv = MpvLib.lib
    /**
     * Creation happens in the constructor, so a failure means no handle object ever exists.
     */
    val ctx: Pointer = mpv.mpv_create() ?: error("The video player could not start.")

    fun option(name: String, value: String) { mpv.mpv_set_option_string(ctx, name, value) }
    fun init() { check(mpv.mpv_initialize(ctx) >= 0) { "The video player could not start." } }

    fun set(name: String, value: String) = mpv.mpv_set_property_string(ctx, name, value)
    /**
     * The string is copied before mpv_free releases mpv's buffer.
     */
    fun get(name: String): String? =
        mpv.mpv_get_property_string(ctx, name)?.let { p ->
            p.getString(0, "UTF-8").also { mpv.mpv_free(p) }
        }

    /**
     * mpv expects a null-terminated argument array.
     */
    fun command(vararg args: String) = mpv.mpv_command(ctx, arrayOf(*args, null))

    /** Drain the event queue; returns the ids of the events that fired. */
    fun events(): List<Int> {
        val out = mutableListOf<Int>()
        while (true) {
            // A timeout of 0 polls, so this never blocks.
            val ev = mpv.mpv_wait_event(ctx, 0.0) ?: break
            val id = ev.getInt(0)                 // ev.event_id
            if (id == 0) break                    // MPV_EVENT_NONE: queue is empty
            out += id
        }
        return out
    }

    /**
     * The handle must not be used after this call.
     */
    fun destroy() = mpv.mpv_terminate_destroy(ctx)
}
