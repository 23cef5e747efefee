package com.zalrizo.desktop.data

/**
 * One answer from polling for a sign-in.
 *
 * - [Signed] — carries the token and the account JSON.
 * - [Unknown] — the id isn't known.
 * - [Failed] — the poll itself failed.
 * - [Waiting] — no answer yet.
 */
sealed interface WaitAnswer {
    data class Signed(val token: String, val accountJson: String) : WaitAnswer
    /**
     * Kept apart from Waiting so polling can stop instead of retrying an id that will never sign
     * in.
     */
    data object Unknown : WaitAnswer
    data object Failed : WaitAnswer
    data object Waiting : WaitAnswer
}
