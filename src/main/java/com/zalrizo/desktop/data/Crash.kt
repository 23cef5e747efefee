package com.zalrizo.desktop.data

import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Context
import java.io.File
import org.json.JSONObject

/**
 * Catch-and-send for uncaught crashes.
 *
 * Writes a small, truncated diagnostic JSON at crash time, then on the next launch ships it to the
 * server through [Server.crash]. A crash/send failure never cascades.
 */
object Crash {

    private val file: File get() = File(Context.app.filesDir, "last-crash.json")

    /** Best-effort device identity — the JVM's view of the host, read from a couple of system props. */
    val device: String
        get() {
            val os = System.getProperty("os.name")
            val arch = System.getProperty("os.arch")
            val cores = Runtime.getRuntime().availableProcessors()
            // Capped at 60 chars. A missing property prints as "null".
            return "$os · $arch · $cores cores".take(60)
        }

    /** Install the default-handler hook. */
    fun install() {
        // Read before replacing it, so the new hook can chain to the handler that was there
        // before.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Capture the crash, then let the original handler do its normal work — we add a record,
        // we don't swallow it.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                val line = buildString {
                    append(e.javaClass.simpleName)
                    append(": ").append(e.message ?: "")
                    append(" [").append(thread.name).append(']')
                }.take(300)
                // The stack is capped at 14 lines and 1500 chars so the record stays small.
                val stack = e.stackTraceToString().lineSequence().take(14).joinToString("\n").take(1500)
                // A failed write is swallowed by the catch below. The previous handler still runs.
                file.writeText(
                    JSONObject()
                        .put("build", BuildConfig.VERSION_CODE.toString())
                        .put("version", BuildConfig.VERSION_NAME + if (BuildConfig.TEST) " test" else "")
                        .put("channel", "windows")
                        .put("device", device)
                        .put("where", "fatal")
                        .put("message", line)
                        .put("stack", stack)
                        .toString()
                )
            } catch (_: Throwable) {
                // never cascade
            }
            // Hand off to the previous handler, if any.
            previous?.uncaughtException(thread, e)
        }
    }

    /** Ship a pending crash record (if any) to the server, then clear it. */
    suspend fun sendPending(token: String?) {
        val f = file
        if (!f.exists()) return
        val obj = try { JSONObject(f.readText()) } catch (_: Throwable) { null }
        // An unparseable record can never be sent, so it is deleted rather than retried.
        if (obj == null) { f.delete(); return } // unparseable — drop it, never retry forever
        val sent = try {
            Server.crash(obj, token)
            true
        } catch (_: Throwable) {
            // Keep the file to retry next launch.
            false
        }
        // The file is deleted only after a confirmed send. A thrown send leaves it in place for
        // next launch.
        if (sent) f.delete()
    }
}
