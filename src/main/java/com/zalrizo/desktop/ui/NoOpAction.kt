package com.zalrizo.desktop.ui

/** A no-op action. */
private object NoOpAction : () -> Unit {
    /**
     * Does nothing, so callers that need an action can pass one.
     */
    override fun invoke() = Unit
}
