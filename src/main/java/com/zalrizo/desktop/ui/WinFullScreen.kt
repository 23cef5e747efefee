/*
 * Switches a desktop window into and out of borderless full screen. enter() and exit() form a pair
 * guarded by on, so a repeated call does nothing. On systems other than Windows only the
 * ComposeWindow placement is swapped. On Windows, enter() uses JNA's User32 on the native handle:
 * it records the maximized state, style and bounds, strips the frame bits and sizes the window to
 * its monitor. exit() puts the saved style back and either re-maximizes or returns to the saved
 * rectangle.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Log

/** Borderless full-screen via the native window. */
internal class WinFullScreen(private val window: java.awt.Window) {
    private var savedStyle = 0
    private var savedRect: com.sun.jna.platform.win32.WinDef.RECT? = null
    private var wasMaximized = false
    var on = false
        private set
    // Off Windows the window's own full-screen placement is used, and the one it had is kept here.
    private val native = System.getProperty("os.name").orEmpty().startsWith("Windows")
    private var savedPlacement = androidx.compose.ui.window.WindowPlacement.Floating

    /**
     * A null pointer from JNA still yields an HWND wrapping Pointer.NULL; only a thrown error
     * gives null, and the caller then leaves on unchanged.
     */
    private fun hwnd(): com.sun.jna.platform.win32.WinDef.HWND? = try {
        val p = com.sun.jna.Native.getWindowPointer(window) ?: com.sun.jna.Pointer.NULL
        com.sun.jna.platform.win32.WinDef.HWND(p)
    } catch (e: Throwable) { null }

    fun enter() {
        Log.i("window", "full screen on (was $on)")
        if (on) return
        if (!native) (window as? androidx.compose.ui.awt.ComposeWindow)?.let { savedPlacement = it.placement; it.placement = androidx.compose.ui.window.WindowPlacement.Fullscreen; on = true; return }
        val h = hwnd() ?: return
        val u = com.sun.jna.platform.win32.User32.INSTANCE
        // Remember whether it was maximized, from the AWT frame state or the native
        // WS_MAXIMIZE style.
        val maxCaption = 0x01000000 // WS_MAXIMIZE
        wasMaximized = (window as? java.awt.Frame)?.let { it.extendedState and java.awt.Frame.MAXIMIZED_BOTH == java.awt.Frame.MAXIMIZED_BOTH } == true
            || u.GetWindowLong(h, -16 /* GWL_STYLE */) and maxCaption != 0
        // Restoring first makes GetWindowRect record the normal bounds rather than the maximized
        // ones.
        if (wasMaximized) u.ShowWindow(h, 9 /* SW_RESTORE */)
        savedStyle = u.GetWindowLong(h, -16)
        val rc = com.sun.jna.platform.win32.WinDef.RECT(); u.GetWindowRect(h, rc); savedRect = rc
        val mi = com.sun.jna.platform.win32.WinUser.MONITORINFO()
        // Flag 2 picks the monitor nearest the window, and rcMonitor covers the whole screen,
        // taskbar included.
        u.GetMonitorInfo(u.MonitorFromWindow(h, 2), mi)
        val m = mi.rcMonitor
        val frame = 0x00CF0000 /* WS_OVERLAPPEDWINDOW */
        // Removes the caption, border and min/max box bits and WS_MAXIMIZE, while keeping every
        // other style bit.
        u.SetWindowLong(h, -16, (savedStyle and frame.inv()) and 0x01000000.inv())
        // Handle 0 places the window on top. The flags apply the frame change, show the window and
        // leave owner z-order alone.
        u.SetWindowPos(h, com.sun.jna.platform.win32.WinDef.HWND(com.sun.jna.Pointer.createConstant(0)),
            m.left, m.top, m.right - m.left, m.bottom - m.top, 0x0020 or 0x0040 or 0x0200)
        on = true
    }

    fun exit() {
        Log.i("window", "full screen off (was $on)")
        if (!on) return
        if (!native) (window as? androidx.compose.ui.awt.ComposeWindow)?.let { it.placement = savedPlacement; on = false; return }
        val h = hwnd() ?: return
        val u = com.sun.jna.platform.win32.User32.INSTANCE
        u.SetWindowLong(h, -16, savedStyle and 0x01000000.inv())
        val r = savedRect
        if (wasMaximized) {
            // Leaves size, position and z-order as they are, so only the restored frame is
            // recomputed before the window is maximized again.
            u.SetWindowPos(h, null, 0, 0, 0, 0, 0x0001 or 0x0002 or 0x0004 or 0x0200 or SWP_FRAMECHANGED)
            u.ShowWindow(h, 3 /* SW_MAXIMIZE */)
        } else if (r != null) {
            // If nothing was saved and the window was not maximized, only the style is restored.
            u.SetWindowPos(h, null, r.left, r.top, r.right - r.left, r.bottom - r.top,
                0x0004 or 0x0040 or SWP_FRAMECHANGED or 0x0200)
        }
        on = false
    }

    private companion object {
        const val SWP_FRAMECHANGED = 0x0020
    }
}
