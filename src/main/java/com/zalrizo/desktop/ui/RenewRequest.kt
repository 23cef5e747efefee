package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.data.Server

/** One renewal attempt. */
internal suspend fun renewRequest(
    token: String, plan: Server.Plan,
    result: MutableState<Server.RenewResult?>, error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        result.value = Server.renew(token, plan.id)
    } catch (e: Exception) {
        // Fall back to a generic message when the exception carries none.
        error.value = e.message ?: tr("That did not work. Please try again.")
    }
    // Busy is cleared on both success and failure, but not if the coroutine is cancelled, because
    // CancellationException is caught here as an error.
    busy.value = false
}
