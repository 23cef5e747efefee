package com.zalrizo.desktop.play

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

interface MpvRenderLib : Library {
    /** `mpv_render_param` encodes as (type, data-pointer) = 16 bytes per entry on
     *  x64, terminated by type 0 — passed as a raw buffer via [Params]. */
    fun mpv_render_context_create(res: Pointer, mpv: Pointer, params: Pointer): Int
    /**
     * Keep a strong reference to cb while it is registered, or garbage collection can free the
     * native callback.
     */
    fun mpv_render_context_set_update_callback(ctx: Pointer, cb: UpdateFn?, data: Pointer?)
    fun mpv_render_context_update(ctx: Pointer): Long
    fun mpv_render_context_render(ctx: Pointer, params: Pointer): Int
    fun mpv_render_context_free(ctx: Pointer)

    fun interface UpdateFn : Callback { fun invoke(data: Pointer?) }

    companion object {
        /** All param types the software-render interop uses (client/render.h). */
        const val API_TYPE = 1
        /**
         * Values must match mpv's render.h enums; a wrong number passes an unrelated parameter.
         */
        const val SKIP_RENDERING = 13
        const val SW_SIZE = 17
        const val SW_FORMAT = 18
        const val SW_STRIDE = 19
        const val SW_POINTER = 20

        /**
         * Touching MpvLib.lib first runs its folder lookup and search-path setup, so this load
         * resolves the same DLL.
         */
        val lib: MpvRenderLib by lazy { MpvLib.lib; Native.load("libmpv-2", MpvRenderLib::class.java) }
    }
}
