/*
 * Checks how the main window's placement turns into saved text and back: a floating window keeps
 * its rectangle, and any text that can't be used opens maximized.
 */
package com.zalrizo.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlin.test.Test
import kotlin.test.assertEquals

class MainWindowTest {
    @Test
    fun aFloatingWindowSavesItsRectangleAndAnythingUnreadableOpensMaximized() {
        val floating = WindowState(WindowPlacement.Floating, position = WindowPosition(100.dp, 50.dp), size = DpSize(1200.dp, 800.dp))
        // Position comes first, then size, in dp without decimals, joined by commas.
        assertEquals("100,50,1200,800", windowText(floating))
        assertEquals("max", windowText(WindowState(WindowPlacement.Maximized)))
        // Too narrow, malformed, "max" or missing: the maximized default.
        for (text in listOf("0,0,500,800", "1,2,x,4", "max", null))
            assertEquals(WindowPlacement.Maximized, savedWindow(text).placement, text)
    }
}
