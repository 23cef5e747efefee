package com.zalrizo.desktop

import androidx.compose.runtime.mutableIntStateOf
import com.zalrizo.desktop.data.PatchUpdate
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock

object OneApp {
    // Second run only writes a note. The first run reads it and pops up instead.
    private val dir get() = Context.app.filesDir
    private val note get() = File(dir, "show")
    private var seen = 0L
    private var lock: FileLock? = null
    private val askedState = mutableIntStateOf(0)

    var asked: Int
        get() = askedState.intValue
        set(value) { askedState.intValue = value }

    // Holding the lock means this is the only running instance; otherwise the note asks the running one to show itself.
    fun first(): Boolean {
        // If this returns null, another instance holds the lock and this run must not become the
        // main one.
        lock = PatchUpdate.waitForLock {
            runCatching { RandomAccessFile(File(dir, "app.lock"), "rw").channel.tryLock() }.getOrNull()
        }
        // The note's current time is taken as the baseline, so an older note does not pop the
        // window up at start.
        if (lock != null) { seen = note.lastModified(); return true }
        // Failing to write the note is ignored. The running instance then simply isn't raised.
        runCatching { note.writeText(System.currentTimeMillis().toString()) }
        return false
    }

    /**
     * Meant to be called repeatedly. Only a note newer than the last one seen counts, so each
     * write raises asked exactly once.
     */
    fun checkAsked() {
        val now = note.lastModified()
        if (now > seen) { seen = now; asked++ }
    }
}
