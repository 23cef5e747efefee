package com.zalrizo.desktop.data

import kotlinx.coroutines.delay

/**
 * Waits for a sign-in to be completed, polling the device API with the
 * current key.
 *
 * With no key at all, or when the API no longer knows the key, it says hello
 * again to get a fresh sign-in. Failures are counted and widen the pause
 * between polls (see [nextPause]); any healthy answer resets the count.
 */
class SignInWaiter(
    private val api: DeviceApi,
    private val key: () -> String?,
    private val hello: suspend () -> Boolean,
    // How to wait between polls; replaceable so callers can control timing.
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    /** Consecutive failures leading to the CURRENT wait (0 = none/fresh). */
    var failures = 0
        private set

    /**
     * @param onSigned called with the answer. Returns true to STOP waiting,
     *   false to keep going.
     */
    suspend fun run(onSigned: suspend (WaitAnswer.Signed) -> Boolean) {
        while (true) {
            // The key is read again on every round, so a key that a hello stores takes effect on
            // the next poll.
            val k = key()
            val answer =
                if (k == null) {
                    // No sign-in to wait on: ask for a fresh one.
                    if (hello()) WaitAnswer.Waiting else WaitAnswer.Failed
                } else {
                    api.waitFor(k) ?: WaitAnswer.Failed
                }

            when (answer) {
                is WaitAnswer.Signed -> {
                    // A true result returns at once, so no pause follows the last answer.
                    if (onSigned(answer)) return
                    failures = 0
                }
                WaitAnswer.Waiting -> failures = 0          // healthy
                // The sign-in is gone: only a fresh one helps.
                WaitAnswer.Unknown -> {
                    // When the key is unknown, a failed hello counts as a failure and widens the
                    // pause, while a successful one resets the count.
                    if (hello()) failures = 0
                    else failures++
                }
                WaitAnswer.Failed -> failures++
            }
            // Worked numbers: 0 failures waits 3000 ms, 1 waits 6000, 2 waits 12000, 3 waits
            // 24000, 4 waits 48000, and 5 or more are capped at 60000.
            pause(nextPause(failures))
        }
    }

    // Capping the shift at five keeps the Long shift far from overflow, whatever the failure
    // count.
    companion object {
        /** The healthy pace between polls. */
        const val EVERY_MS = 3_000L

        /** The most the failure backoff may push the pause. */
        const val MAX_MS = 60_000L

        /**
         * The pause before the next poll, given how many consecutive
         * failures have led to this moment: the healthy pace with none,
         * otherwise doubling per failure (up to five) and capped at [MAX_MS].
         */
        fun nextPause(failures: Int): Long =
            if (failures <= 0) EVERY_MS
            else minOf(MAX_MS, EVERY_MS shl minOf(failures, 5))
    }
}
