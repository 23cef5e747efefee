/*
 * Serves a 200,000-byte fake installer and checks Updates.download against the MD5 in an
 * AppRelease. A matching hash, given upper-case to show that case is ignored, returns the file and
 * drives progress to 1. A wrong hash throws IOException and leaves no installer file in the system
 * temp folder.
 */
package com.zalrizo.desktop.updates

import com.zalrizo.desktop.data.AppRelease
import com.zalrizo.desktop.data.PatchFiles
import com.zalrizo.desktop.ui.Updates
import java.io.IOException
import java.security.MessageDigest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class UpdatesTest {
    /**
     * Bytes cycle through 0 to 250, so the content is not uniform and any corruption changes the
     * hash.
     */
    private val setup = ByteArray(200_000) { (it % 251).toByte() }
    private val md5 = PatchFiles.hex(MessageDigest.getInstance("MD5").digest(setup))

    /**
     * The URL is the server base plus the served file name, so the download hits the entry that
     * serve registered.
     */
    private fun release(base: String, md5: String) =
        AppRelease("2.0", 999_999, 1, base + "Setup-2.0.exe", md5, setup.size.toLong(), "")

    @Test
    fun installerWithGoodMd5IsDownloaded() {
        val server = serve(mapOf("Setup-2.0.exe" to setup))
        try {
            var last = 0f
            // Only the last progress value reported is kept, to check that it ends at exactly 1.
            val f = runBlocking { Updates.download(release(server.base, md5.uppercase())) { last = it } }
            assertContentEquals(setup, f.readBytes())
            assertEquals(1f, last)
            f.delete()
        } finally { server.stop(0) }
    }

    @Test
    fun installerWithBadMd5IsRefused() {
        val server = serve(mapOf("Setup-2.0.exe" to setup))
        try {
            // Thirty-two zeros have the length of an MD5 hex string but match nothing.
            val bad = release(server.base, "0".repeat(32))
            assertFailsWith<IOException> { runBlocking { Updates.download(bad) { } } }
            assertEquals(false, java.io.File(System.getProperty("java.io.tmpdir"), "Setup-2.0.exe").exists())
        } finally { server.stop(0) }
    }
}
