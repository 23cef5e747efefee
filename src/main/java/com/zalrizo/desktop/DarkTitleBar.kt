/*
 * apply gives a window a dark title bar by setting three DWM attributes on its native handle:
 * immersive dark mode on, then the caption colour and the caption text colour, each passed as a
 * 4-byte int.
 */
package com.zalrizo.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import java.awt.Window

// Dark title bar with muted caption text via dwmapi. Win-only, no-op elsewhere.
internal object DarkTitleBar {
    private interface Dwm : Library {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attr: Int, value: IntByReference, size: Int): Int
    }

    fun apply(w: Window) {
        val os = System.getProperty("os.name")?: ""
        // Returning here means dwmapi is loaded only on Windows.
        if (!os.startsWith("Windows")) return
        try {
            // Any Throwable from loading, the handle lookup or the calls is caught and logged at
            // debug level, so the window still opens.
            val dwm = Native.load<Dwm>("dwmapi", Dwm::class.java)
            val hwnd = WinDef.HWND(Native.getWindowPointer(w))
            dwm.DwmSetWindowAttribute(hwnd, 20, IntByReference(1), 4) // 20=DWMWA_USE_IMMERSIVE_DARK_MODE
            dwm.DwmSetWindowAttribute(hwnd, 35, IntByReference(0x050505), 4) // 35=DWMWA_CAPTION_COLOR BGR
            dwm.DwmSetWindowAttribute(hwnd, 36, IntByReference(0xB4B4B4), 4) // 36=DWMWA_TEXT_COLOR BGR = muted white
        } catch (e: Throwable) { Log.d("app", "title bar colour: ${e.message}") }
    }
}
