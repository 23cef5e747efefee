package com.zalrizo.desktop.ui

import java.awt.Frame
import java.awt.Window
import javax.swing.SwingUtilities

/**
 * Gives the keyboard back to the app's main window.
 *
 * On the Swing thread, the first showing frame is brought to the front if it is not
 * active, and then asked for focus.
 */
internal object MainFocus {
    fun restore() {
        SwingUtilities.invokeLater {
            // With no showing frame there is nothing to focus, so the call does nothing.
            val w = Window.getWindows().firstOrNull { it is Frame && it.isShowing } ?: return@invokeLater
            // Focus requests on an inactive window may not take, so it is raised first.
            if (!w.isActive) w.toFront()
            w.requestFocus()
        }
    }
}
