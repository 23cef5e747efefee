package com.zalrizo.desktop

import java.io.File
import java.time.LocalDateTime

// android.util.Log shim plus a small file log, trimmed to the last 1500 lines past 400 kB.
object Log {
    private val file by lazy { File(Context.app.filesDir, "app.log") }
    private val NL = System.lineSeparator()
    private fun put(level: String, tag: String, msg: String) {
        val line = "${LocalDateTime.now().toString().take(19)} $level/$tag: $msg"
        // Echo to stderr except in release builds.
        if (BuildConfig.BUILD_TYPE!= "release") System.err.println(line)
        // File errors are swallowed, so logging never throws to callers.
        runCatching {
            synchronized(this) {
                // Once past 400,000 bytes the file is rewritten with its last 1500 lines, so it
                // shrinks only when written to.
                if (file.length() > 400_000) file.writeText(file.readLines().takeLast(1500).joinToString(NL) + NL)
                file.appendText(line + NL)
            }
        }
    }
    fun i(tag: String, msg: String) = put("I", tag, msg)
    fun w(tag: String, msg: String) = put("W", tag, msg)
    /**
     * Debug lines are dropped entirely in release, not just kept off stderr.
     */
    fun d(tag: String, msg: String) { if (BuildConfig.BUILD_TYPE!= "release") put("D", tag, msg) }
    fun e(tag: String, msg: String, t: Throwable? = null) {
        put("E", tag, msg + (t?.let { " \u00b7 $it" } ?: ""))
    }

}
