/*
 * Lists the shell's stages: sign-in, preparing with a message, step number and finished items,
 * failure with a message, and ready.
 */
package com.zalrizo.desktop

// --- app shell --------------------------------------------------------------------------

sealed interface Stage {
    data object SignIn : Stage
    data class Preparing(val text: String, val step: Int = 0, val done: List<String> = emptyList()) : Stage
    data class Failed(val text: String) : Stage
    data object Ready : Stage
}
