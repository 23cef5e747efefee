package com.zalrizo.desktop.session

import com.zalrizo.desktop.OneApp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class OneAppTest {
    /** A second start finds the lock taken, leaves its note and quits; the running copy sees the note once. */
    @Test fun aSecondStartRaisesTheFirst() {
        assertTrue(OneApp.first())
        assertFalse(OneApp.first())
        // Checked twice, but the note counts once: asked stays 1.
        OneApp.checkAsked()
        OneApp.checkAsked()
        assertEquals(1, OneApp.asked)
    }
}
