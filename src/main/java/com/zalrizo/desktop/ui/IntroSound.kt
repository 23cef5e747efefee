package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Log
import java.io.BufferedInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.FloatControl
import kotlin.concurrent.thread
import kotlin.math.log10

/** The start screen's sound (`sound/intro.wav`), played through javax.sound. */
object IntroSound {
    private var loader: Thread? = null
    @Volatile private var clip: Clip? = null

    /** System.nanoTime() when the sound started, else 0. */
    @Volatile var startedAt = 0L; private set

    /** Opens the sound in the background, so [prepare] finds it ready. */
    fun load() {
        // A second call does nothing, even after loading failed.
        if (loader != null) return
        loader = thread(isDaemon = true, name = "intro-sound") {
            clip = runCatching {
                // Without the resource, clip stays null and the thread just ends.
                val res = IntroSound::class.java.getResourceAsStream("/sound/intro.wav") ?: return@thread
                AudioSystem.getClip().apply { open(AudioSystem.getAudioInputStream(BufferedInputStream(res))) }
            }.onFailure { Log.w("app", "no intro sound: $it") }.getOrNull()
        }
    }

    /** Waits for [load]; true when the sound is ready to start. */
    fun prepare(): Boolean {
        // If load() was never called this is false at once. Otherwise it waits for the loader
        // without a limit.
        loader?.join() ?: return false
        return clip != null
    }

    /** Starts the sound when it is ready within [waitMs]; true when it started. */
    fun start(waitMs: Int): Boolean {
        // This waits at most waitMs. A sound still loading after that is treated as not ready.
        loader?.join(waitMs.toLong())
        val c = clip ?: return false
        // A second call never restarts the sound.
        if (startedAt != 0L) return true
        c.start()
        startedAt = System.nanoTime()
        return true
    }

    /** Fades the sound out over a quarter second, then stops and closes it. */
    fun fadeOut() {
        val c = clip ?: return
        // Clearing clip first means a later start() or fadeOut() finds nothing to act on.
        clip = null
        thread(isDaemon = true, name = "intro-fade") {
            val gain = if (c.isControlSupported(FloatControl.Type.MASTER_GAIN)) c.getControl(FloatControl.Type.MASTER_GAIN) as FloatControl else null
            if (gain != null) for (i in 9 downTo 1) {
                // Example: i = 9 gives 20·log10(0.9) ≈ -0.9 dB and i = 1 gives -20 dB. Nine steps
                // of 25 ms take about 225 ms. The value never goes below the control's minimum.
                gain.value = (20f * log10(i / 10f)).coerceAtLeast(gain.minimum)
                Thread.sleep(25)
            }
            // Without a gain control the sound stops at once.
            c.stop(); c.close()
        }
    }
}
