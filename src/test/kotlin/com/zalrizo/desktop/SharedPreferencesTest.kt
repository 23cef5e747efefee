/*
 * Checks that SharedPreferences writes its values to the given file, so a new instance on that
 * same file reads them back.
 */
package com.zalrizo.desktop

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class SharedPreferencesTest {
    @Test
    fun valuesSurviveARestartAndClearRunsBeforeTheQueuedPuts() {
        val file = File(Files.createTempDirectory("prefs").toFile(), "p.json")
        SharedPreferences(file).edit().putString("token", "t1").putInt("n", 3).putBoolean("b", true).apply()
        val again = SharedPreferences(file)
        assertEquals("t1", again.getString("token", null))
        assertEquals(3, again.getInt("n", 0))
        // The clear in this edit removes only what was stored before, so kept survives while token
        // is gone.
        again.edit().clear().putLong("kept", 7L).commit()
        val third = SharedPreferences(file)
        assertFalse(third.contains("token"))
        assertEquals(7L, third.getLong("kept", 0L))
    }
}
