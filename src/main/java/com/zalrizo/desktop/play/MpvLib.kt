package com.zalrizo.desktop.play

import com.zalrizo.desktop.Log
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.io.File

/** libmpv client API via JNA — only the calls the player uses. The library is
 *  loaded lazily, on first use. */
interface MpvLib : Library {
    fun mpv_create(): Pointer?
    fun mpv_initialize(ctx: Pointer): Int
    fun mpv_terminate_destroy(ctx: Pointer)
    fun mpv_set_option_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_set_property_string(ctx: Pointer, name: String, data: String): Int
    fun mpv_get_property_string(ctx: Pointer, name: String): Pointer?
    fun mpv_command(ctx: Pointer, args: Array<String?>): Int
    fun mpv_command_string(ctx: Pointer, args: String): Int
    fun mpv_free(data: Pointer)
    fun mpv_wait_event(ctx: Pointer, timeout: Double): Pointer?
    fun mpv_error_string(error: Int): String
    fun mpv_observe_property(ctx: Pointer, replyUserdata: Long, name: String, format: Int): Int
    fun mpv_wakeup(ctx: Pointer)
    fun mpv_request_log_messages(ctx: Pointer, minLevel: String): Int

    companion object {
        /** Where libmpv-2.dll lives: packaged resources, then -Dmpv.dir=... (dev
         *  runs), then the in-repo download folder. */
        fun folder(): File? = listOf(
            System.getProperty("compose.application.resources.dir")?.let { File(it, "mpv") },
            System.getProperty("mpv.dir")?.let { File(it) },
            File(System.getProperty("user.dir"), "build/mpv-res/windows-x64/mpv"),
        ).filterNotNull().firstOrNull { File(it, "libmpv-2.dll").isFile }

        /** Throws when the files aren't present, with a message the user can act
         *  on — never a bare JNA/JVM error. */
        val lib: MpvLib by lazy {
            // A missing folder throws inside the lazy block, so a later access tries the load
            // again.
            val dir = folder()
                ?: error("The video player files are missing. Please reinstall ZalriZo.")
            Log.i("mpv", "libmpv from $dir")
            // Registers the folder so JNA looks there before the system path.
            NativeLibrary.addSearchPath("libmpv-2", dir.absolutePath)
            Native.load("libmpv-2", MpvLib::class.java)
        }
    }
}
