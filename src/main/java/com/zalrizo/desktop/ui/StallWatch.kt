package com.zalrizo.desktop.ui

import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Log
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities

/**
 * Opt-in UI-stall diagnoser for test-tooling builds only. A watchdog thread posts a no-op onto
 * the Swing event thread and times it; any block gets logged with that thread's stack, so the
 * slow line shows up in the log instead of being guessed at. Does nothing in other builds.
 */
object StallWatch {
    @Volatile private var started = false

    /** Start the watchdog once. No-op unless this is a test-tooling build. */
    fun start() {
        // The check and the set are two separate steps, so only one caller should reach start().
        // Outside test-tooling builds this returns before any thread is made.
        if (!BuildConfig.TEST || started) return
        started = true
        Thread({ watch() }, "stall-watch").apply { isDaemon = true }.start()
    }

    private fun watch() {
        // Taken from the previous probe's no-op, so the first stall after start is reported at
        // "?".
        var edt: Thread? = null
        while (true) {
            val asked = System.nanoTime()
            val done = AtomicBoolean(false)
            SwingUtilities.invokeLater { edt = Thread.currentThread(); done.set(true) }
            var where: String? = null
            while (!done.get()) {
                Thread.sleep(1)
                // Milliseconds since this probe was posted.
                val late = (System.nanoTime() - asked) / 1_000_000
                // Snapshot the thread's stack while it is still blocked; once the no-op has run,
                // nothing is frozen any more.
                if (late >= 20 && where == null) {
                    where = edt?.let { frames(it) } ?: "?"
                }
            }
            val ms = (System.nanoTime() - asked) / 1_000_000
            // The stack is taken at 20 ms but only stalls of 40 ms or more are logged, so short
            // hiccups stay quiet.
            if (ms >= 40) Log.i("stall", "screen thread blocked $ms ms at ${where ?: "?"}")
            // Short pause between probes.
            Thread.sleep(5)
        }
    }

    /** A readable "most relevant frames" line: non-JDK frames when there are any, else the top. */
    private fun frames(t: Thread): String {
        val st = t.stackTrace
        // Drops java., sun. and jdk. frames so app code leads the line.
        val ours = st.filter { f -> listOf("java.", "sun.", "jdk.").none { f.className.startsWith(it) } }
        return (if (ours.any()) ours else st.asList())
            .take(7).joinToString(" < ") { f ->
                val cls = f.className.substringAfterLast('.')
                "$cls.${f.methodName}:${f.lineNumber}"
            }
    }
}
