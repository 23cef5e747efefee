package com.zalrizo.desktop.play

import java.io.File
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The players against Debian's libmpv2 and a clip made here with ffmpeg. */
class PlayerTest {
    companion object {
        private val tmp = createTempDirectory("play").toFile()

        /** 30 s of ffmpeg's test picture. */
        val clip: File = File(tmp, "clip.mp4").also {
            // testsrc at 25 fps for 30 s, so the clip lasts 30 s and the duration check below
            // expects 30.
            val p = ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=30:size=320x240:rate=25",
                "-c:v", "mpeg4", it.path).inheritIO().start()
            // A non-zero exit or a missing file fails the class setup, so every test stops here
            // with this message.
            check(p.waitFor() == 0 && it.isFile) { "ffmpeg made no clip" }
        }

        init {
            // MpvLib wants libmpv-2.dll in -Dmpv.dir, and JNA maps libmpv-2 to liblibmpv-2.so: both link to libmpv.so.2.
            val so = File("/usr/lib").listFiles().orEmpty().map { File(it, "libmpv.so.2") }.first { it.isFile }
            val dir = File(tmp, "mpv").apply { mkdirs() }
            for (n in listOf("libmpv-2.dll", "liblibmpv-2.so")) Files.createSymbolicLink(File(dir, n).toPath(), so.toPath())
            // Set before any Player is built; clip is declared above, so ffmpeg runs before the
            // links are made.
            System.setProperty("mpv.dir", dir.path)
        }
    }

    /** Polls as the app does (every 250 ms) until [done], for at most [secs]. */
    private fun Player.pollUntil(secs: Int, done: Player.() -> Boolean): Boolean {
        // secs * 1000L keeps the sum in Long milliseconds.
        val end = System.currentTimeMillis() + secs * 1000L
        // Polls before testing so done() sees fresh state. Returns false on timeout instead of
        // throwing, so the caller's assertion can print the error.
        while (System.currentTimeMillis() < end) { poll(); if (done()) return true; Thread.sleep(250) }
        return false
    }

    @Test
    fun clipPlaysWithDurationAndSeeks() {
        val p = Player()
        try {
            p.play("m1", clip.path)
            assertTrue(p.pollUntil(20) { ready && playing && duration > 0 }, "not playing: error=${p.error}")
            // Integer division drops the fraction, so 30_000 ms gives 30.
            assertEquals(30, (p.duration / 1000).toInt())
            p.seekTo(20_000)
            Thread.sleep(1000)
            p.poll()
            // The range allows a seek that lands on a frame before 20 s, plus the second of
            // playback after it.
            assertTrue(p.position in 19_000..29_000, "position ${p.position} after seeking to 20 s")
        } finally { p.release() }
    }

    @Test
    fun badUrlEndsInError() {
        val p = Player()
        try {
            p.play("m2", File(tmp, "missing.mp4").path)
            assertTrue(p.pollUntil(20) { error != null })
            assertTrue(!p.ready)
        } finally { p.release() }
    }

    @Test
    fun previewRendersAFrame() {
        val p = PreviewPlayer()
        try {
            p.play("p1", clip.path, 0)
            val end = System.currentTimeMillis() + 20_000
            while (p.frame == null && System.currentTimeMillis() < end) Thread.sleep(100)
            assertNotNull(p.frame)
            assertEquals(PreviewPlayer.State.Playing, p.state)
            // Another preview replaces it: the first file's end does not end the new one.
            p.play("p2", clip.path, 5_000)
            val end2 = System.currentTimeMillis() + 20_000
            while (p.frame == null && System.currentTimeMillis() < end2) Thread.sleep(100)
            // One more second past the new frame gives a late end of the first file time to change
            // state.
            Thread.sleep(1000)
            assertEquals(PreviewPlayer.State.Playing, p.state)
        } finally { p.release() }
    }
}
