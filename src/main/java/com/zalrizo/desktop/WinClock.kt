package com.zalrizo.desktop

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinBase
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone

/**
 * Asks Windows for its local time, derives the UTC offset from it and, if the
 * JVM's own offset differs, makes the Windows offset the default timezone.
 */
object WinClock {
    fun sync() {
        val os = System.getProperty("os.name").orEmpty()
        // Only Windows has GetLocalTime through Kernel32; other systems keep the JVM default
        // untouched.
        if (!os.startsWith("Windows")) return
        // Any failure in the native call or in building the offset leaves the default timezone as
        // it was.
        runCatching {
            val sys = WinBase.SYSTEMTIME()
            Kernel32.INSTANCE.GetLocalTime(sys)
            val winLocal = LocalDateTime.of(sys.wYear.toInt(), sys.wMonth.toInt(),
                sys.wDay.toInt(), sys.wHour.toInt(), sys.wMinute.toInt(), sys.wSecond.toInt())
            val utcNow = LocalDateTime.now(ZoneOffset.UTC)
            // Seconds are truncated from the system time, so the difference is slightly off; the
            // rounding below absorbs that.
            val seconds = Duration.between(utcNow, winLocal).seconds
            // Round the difference to the nearest quarter hour.
            val minutes = Math.round(seconds / 900.0) * 15
            val winOffset = ZoneOffset.ofTotalSeconds((minutes * 60).toInt())
            val jvmOffset = ZonedDateTime.now().offset
            // Setting the default changes every later zone-less time call in the JVM.
            if (winOffset != jvmOffset) {
                TimeZone.setDefault(TimeZone.getTimeZone(winOffset))
                Log.i("clock", "Java said $jvmOffset, Windows says $winOffset: using Windows")
            }
        }
    }
}
