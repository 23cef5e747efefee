package com.zalrizo.desktop.ui

import java.awt.Container
import java.awt.Window
import javax.swing.JDialog

/**
 * Re-lays out the whole component tree of every showing dialog that has an
 * owner window.
 */
object LayerRelayout {
    fun now() {
        // Every window the JVM knows of is scanned; ownerless dialogs and frames are skipped.
        for (w in Window.getWindows()) {
            if (w is JDialog && w.owner != null && w.isShowing) {
                relayout(w)
            }
        }
    }

    fun relayout(root: Container) {
        // Holding the AWT tree lock keeps the component tree from changing during the recursive
        // walk.
        synchronized(root.treeLock) { layoutAll(root) }
    }

    private fun layoutAll(c: Container) {
        // The parent lays out before its children, so children see the bounds just assigned to
        // them.
        c.doLayout()
        for (it in c.components) if (it is Container) layoutAll(it)
    }
}
