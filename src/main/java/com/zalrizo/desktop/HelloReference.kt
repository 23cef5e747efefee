package com.zalrizo.desktop

// Suspend reference to Devices.hello.
internal class HelloReference(private val receiver: Devices) : suspend () -> Boolean {
    /**
     * Wraps the call so it can be passed around as a suspend function value.
     */
    override suspend fun invoke(): Boolean = receiver.hello()
}
