package com.zalrizo.desktop.play

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer

/** A `mpv_render_param[]` buffer with x64 layout: {int type; pad; void* data}. */
internal class Params(n: Int) {
    private val entry = 2L * Native.POINTER_SIZE  // {int,+pad,ptr} = 16 on x64/arm64
    /**
     * One extra zeroed entry terminates the list with type 0, so n entries fill indices 0..n-1.
     */
    val mem = Memory(entry * (n + 1)).apply { clear() }   // trailing zeros = type 0 end
    fun set(i: Int, type: Int, data: Pointer?) {
        mem.setInt(entry * i, type)
        // The data pointer sits one pointer-size in, after the int and its padding.
        mem.setPointer(entry * i + Native.POINTER_SIZE, data)
    }
}
