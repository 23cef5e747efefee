/*
 * Checks soundChain's filter text: with night on and a stereo downmix, the channel format leads
 * and the compressor comes before the limiter, and with neither, only the limiter is left.
 */
package com.zalrizo.desktop.play

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SoundChainTest {
    @Test
    fun downmixComesFirstAndNightCompressesAheadOfTheLimiter() {
        val night = soundChain(true, "stereo")
        assertTrue(night.startsWith("format=channels=[stereo],lavfi=[acompressor="))
        assertTrue(night.indexOf("acompressor") < night.indexOf(",alimiter="))
        assertEquals("lavfi=[alimiter=limit=0.97:attack=5:release=50:level=0]", soundChain(false, null))
    }
}
