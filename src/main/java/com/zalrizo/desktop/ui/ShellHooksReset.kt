package com.zalrizo.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

// Resets the ReminderAct watch hook and the StartOverNow back hook when the shell leaves composition.
class ShellHooksReset : DisposableEffectResult {
    /**
     * Compose calls this once, when the owning DisposableEffect leaves composition or its keys
     * change.
     */
    override fun dispose() {
        // No-op lambdas replace the hooks, so later calls after disposal do nothing instead of
        // reaching the gone shell.
        ReminderAct.watch = { }
        StartOverNow.backFull = { }
    }
}
