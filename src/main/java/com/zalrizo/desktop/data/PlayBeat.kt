package com.zalrizo.desktop.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Keeps telling the far end what is playing. [play] suspends until the far
 * end says to stop; [stopped] lets go when playback ends. */
class PlayBeat(
    private val api: DeviceApi,
    private val token: () -> String?,
    private val key: () -> String?,
    /** Waits between beats; [delay] unless another wait is passed in. */
    private val pause: suspend (Long) -> Unit = { delay(it) }
) {
    // Read by callers to pass as wasHolding to stopped; set only inside play, cleared on every
    // exit from it.
    @Volatile var holding = false
        private set

    /** Tells the far end what is playing and keeps telling it until asked
     *  to stop. Returns null when there is no token or key. */
    suspend fun play(what: String): BeatAnswer.Stop? {
        val t = token() ?: return null
        val k = key() ?: return null
        holding = true
        var first = true
        try {
        while (true) {
            // Any non-cancellation failure counts as Failed and the loop keeps beating;
            // cancellation must pass through so the coroutine can end.
            val now = try { api.playing(t, k, what, first) }
                      catch (e: CancellationException) { throw e }
                      catch (e: Exception) { BeatAnswer.Failed }
            if (now is BeatAnswer.Stop) { holding = false; return now }
            // Only a confirmed beat ends the first-beat flag.
            if (now == BeatAnswer.Ok) first = false
            // One beat every 30 seconds while playing.
            pause(EVERY_MS)
        }
        } catch (e: Throwable) {
            holding = false
            throw e
        }
    }

    /** Tells the far end that playback ended, if this device was holding;
     *  failures are ignored. */
    suspend fun stopped(wasHolding: Boolean) {
        if (!wasHolding) return
        val t = token() ?: return
        val k = key() ?: return
        runCatching { api.stopped(t, k) }
    }

    companion object {
        const val EVERY_MS = 30_000L
    }
}
