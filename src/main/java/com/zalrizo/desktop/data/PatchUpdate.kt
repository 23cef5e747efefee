package com.zalrizo.desktop.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Log
import java.io.File
import kotlin.system.exitProcess

/**
 * Il ponte fra PatchUpdater e l'app: controllo all'avvio, conferma al
 * primo frame e controlli periodici in fondo.
 */
object PatchUpdate {

    /** Nessun updater se manca la cartella d'installazione o il suo cfg. */
    val updater: PatchUpdater? by lazy {
        runCatching {
            val root = System.getProperty("sp.updateRoot")?.let { File(it) }
                ?: System.getProperty("jpackage.app-path")?.let { File(it).absoluteFile.parentFile }
                ?: return@runCatching null
            // A trailing slash is added when missing, so relative file names resolve inside this
            // folder.
            val base = (System.getProperty("sp.updateBase")
                ?: "https://updates.example/app/win/$channel/")
                    .let { if (it.endsWith("/")) it else "$it/" }
            PatchUpdater(
                installRoot = root,
                currentCode = BuildConfig.VERSION_CODE,
                base = base,
                periodInFullScreen = { isPlaying() },
            ).takeIf { it.cfg.isFile }
        }.getOrNull()
    }

    /** “si sta vedendo”: di default no. */
    var isPlaying: () -> Boolean = { false; }

    /** Versione pronta: serve la riapertura per usarla. */
    var ready by mutableStateOf("")

    var later by mutableStateOf(false)

    var tried by mutableStateOf(false)
        private set

    /** The last recheck() was refused or did not reach the host. */
    var failed by mutableStateOf(false)
        private set

    private val checkMutex = Any()

    /** Copy out of bundle: update only via installer.*/
    var needsInstaller by mutableStateOf<PatchManifest?>(null)

    @Volatile
    var covers: Int = 0

    @Volatile
    private var firstPictureShown = false

    /** Chiamato prima di chiudere per il riavvio. */
    var beforeRestart: () -> Unit = { }

    val channel: String
        get() = if (BuildConfig.TEST) "test" else "release"

    val waiting: Boolean
        get() = updater != null && !tried

    fun atStart(): Boolean {
        val h = updater ?: return true
        return runCatching {
            when (h.atStart()) {
                PatchUpdater.StartAction.RolledBack -> {
                    h.relaunch(); false
                }

                PatchUpdater.StartAction.Trying -> {
                    // Watchdog: with no first picture within 60 s after an
                    // earlier failure, roll back and relaunch.
                    Thread({
                        Thread.sleep(60_000)
                        // The watchdog only acts when the first frame never came and this update
                        // has already failed before; a single slow start is left alone.
                        if (!firstPictureShown && h.failedTwice()) {
                            if (h.rollBack("no first picture in 60 s")) {
                                h.relaunch()
                                // halt skips shutdown hooks, so nothing of the stuck instance can
                                // delay or block the relaunch.
                                Runtime.getRuntime().halt(0)
                            }
                        }
                    }, "update-watch").apply { isDaemon = true }.start()
                    true
                }

                else -> true
            }
        }.onFailure { Log.e("update", "start check", it) }.getOrDefault(true)
    }

    /**
     * Primo frame dipinto: segna l'avvio riuscito in un thread a parte.
     */
    fun started() {
        // This is set before the updater check, so the watchdog sees the first frame even if
        // started() later fails.
        firstPictureShown = true
        val h = updater ?: return
        Thread({
            runCatching { h.started() }.onFailure { Log.e("update", "after start", it) }
        }, "update-start").start()
    }

    fun startBackground(playing: () -> Boolean) {
        isPlaying = playing
        val h = updater ?: return
        Thread({
            // The first check waits 30 s after start, then repeats every 6 h, that is 21,600,000
            // ms.
            Thread.sleep(30_000)
            while (true) {
                runCatching { checkNow(h) }.onFailure { Log.w("update", "patch failed: ${it.message}") }
                // tried is set even when the check throws, so waiting becomes false after the
                // first attempt.
                tried = true
                Thread.sleep(6L * 3600_000)
            }
        }, "update").apply { isDaemon=true; priority = java.lang.Thread.MIN_PRIORITY }.start()
    }


    /** Checks again now; true if a version is ready.*/
    fun recheck(): Boolean {
        val h = updater ?: return false
        failed = runCatching { checkNow(h) }.onFailure { Log.w("update", "patch failed: ${it.message}") }
            .getOrNull().let { it == null || it == PatchUpdater.Result.Refused }
        tried = true
        return ready.isNotEmpty()
    }

    /**
     * The background loop and recheck can both call this, so checks are serialised and never
     * overlap.
     */
    private fun checkNow(h: PatchUpdater) = synchronized(checkMutex) {
        h.check().also { r -> when (r) {
            is PatchUpdater.Result.Ready -> {
                covers = r.m.build
                ready = r.m.version
                needsInstaller = null
            }
            is PatchUpdater.Result.NeedsInstaller -> {
                needsInstaller = r.m
            }
            else -> { }
        } }
    }

    /**
     * Riavvia sulla versione pronta: prima di uscire lascia finire
     * beforeRestart.
     */
    fun restartNow() {
        val u = updater ?: return
        // If the relaunch could not be started, the app keeps running instead of exiting with
        // nothing to replace it.
        if (!u.relaunch()) return
        // A failure in beforeRestart must not stop the exit, or the new instance and this one
        // would both run.
        runCatching { beforeRestart() }
        exitProcess(0)
    }

    /**
     * Durante un riavvio la vecchia istanza puo' tenere ancora il lock:
     * riprovo ogni 250 ms fino a 10 s invece di arrendermi subito.
     */
    fun <T> waitForLock(tryLock: () -> T?): T? {
        val u = updater
        var grabbingLock = tryLock()
        // Only a launch that follows an update restart waits for the lock; a normal start tries
        // once and returns that result at once.
        if (u != null && u.restarting()) {
            if (grabbingLock != null) {
                u.restartDone()
                return grabbingLock
            }
            // The earlier process may still hold the lock while it exits, so retry every 250 ms
            // for at most 10 s, about 40 tries.
            val deadline = System.currentTimeMillis() + 10_000
            while (grabbingLock == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(250)
                grabbingLock = tryLock()
            }
            // The restart flag is cleared whether or not the lock was won, so the next launch does
            // not wait again.
            u.restartDone()
            Log.i("update", if (grabbingLock != null) "the old start closed: going on" else "the old start is still open")
            return grabbingLock
        }
        return grabbingLock
    }
}
