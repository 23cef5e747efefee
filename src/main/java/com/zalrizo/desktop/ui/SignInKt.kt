package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Validates the sign-in input, marks the screen busy and launches the sign-in request.
private fun connect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    byCode: MutableState<Boolean>,
    code: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    error: MutableState<String>,
    session: Session,
) {
    // Ignores repeat presses while a request is still running.
    if (busy.value) return
    // Only letters and digits count toward the six-character code minimum, so dashes and spaces
    // are ignored.
    val ok = if (byCode.value) code.value.filter { it.isLetterOrDigit() }.length >= 6 else user.value.isNotBlank() && pass.value.isNotBlank()
    if (!ok) {
        error.value = tr(if (byCode.value) "Type the app code from your login email." else "Type your username and password.")
        return
    }
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            if (byCode.value) session.activate(CodeDash.format(code.value)) else session.login(user.value.trim(), pass.value.trim())
        } catch (e: Exception) {
            error.value = e.message ?: tr("That did not work. Please try again.")
        }
        // Runs after success or a caught failure, so the screen can submit again.
        busy.value = false
    }
}
